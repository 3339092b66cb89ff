package lanlabex.exodus.app;

final class AttrResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
