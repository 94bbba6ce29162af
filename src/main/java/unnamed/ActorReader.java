package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ActorReader {

	public static final void readInto(PhysicsStep player,
			DataInputStream input) throws IOException {
		player.label = null;
		player.actionFrames = null;
		player.standing = 0;
		player.hp = 0;
		player.posY = 0;
		player.posX = 0;
		player.dirty = true;
		player.knockdowns = 0;
		player.knockedOut = false;
		player.actionFrames = null;
		player.maxHp = 100;
		readActorData(player, input);
		StateBits.clearState(player.attributes);
		StateBits.clearState(player.stats);

		// Written after `clearState` so that `setTemplate` sees it.
		player.stats[4] = 5;

		StateBits.setTemplate(player.stats, player.baseIndex);

		PhysicsStep.reset(player);
	}

	/**
	 * Fields must be read in this exact order. Counts are signed bytes, so a count above 127 comes
	 * out negative.
	 */
	public static final void readActorData(PhysicsStep player,
			DataInputStream input) throws IOException {
		player.label = GameWorld.readString(input);
		short[] bones = player.areaRects;
		// Reuses an existing `areaRects` array; the ten shorts hold five (start, length) pairs.
		if (bones == null) {
			bones = player.areaRects = new short[10];
		}
		for (int i = 0; i < 5;) {
			short left = input.readShort();
			short top = input.readShort();

			bones[i << 1] = left;
			// Stores a length, not an end. Example: 3 and 7 give 3 and 5.
			bones[(i << 1) + 1] = (short) (top - left + 1);
			i++;
		}
		player.baseIndex = input.readShort();
		player.status = input.readByte();
		int image_id;
		short[] sprite;
		byte flip;
		int version;
		int setNum = input.readByte();
		player.actionFrames = new short[setNum][];
		for (int i = 0; i < setNum;) {
			flip = input.readByte();
			image_id = input.readShort();
			sprite = FrameDataLoader.pairTable[image_id];
			// The template's first entry gives the number of ten-byte blocks that follow the three
			// header entries.
			version = sprite[0];
			short[] data = EntryTable.createEntries(version);
			player.actionFrames[i] = data;
			data[0] = (short) image_id;
			data[2] = (short) flip;
			data[1] = (short) input.readByte();

			int iBase = 3;
			for (int j = 0; j < version; j++) {
				for (int k = 0; k < 10; k++) {
					data[iBase++] = (short) input.readByte();
				}
			}
			i++;
		}
		System.gc();
	}
}
