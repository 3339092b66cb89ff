package lanlabex.exodus.app;

public interface MetadataCallback {
	// metadata is null when the track has none.
	void onTrackInfo(TrackMetadata metadata);
}
