/*
 * Names the kinds of player; the only kind is STREAM.
 */
package lanlabex.exodus.app;

enum PlayerType {
	STREAM
}
