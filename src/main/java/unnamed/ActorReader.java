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
		short[] areas = player.areaRects;
		// Reuses an existing `areaRects` array; the ten shorts hold five (start, length) pairs.
		if (areas == null) {
			areas = player.areaRects = new short[10];
		}
		for (int i = 0; i < 5;) {
			short first = input.readShort();
			short last = input.readShort();

			areas[i << 1] = first;
			// Stores a length, not an end. Example: 3 and 7 give 3 and 5.
			areas[(i << 1) + 1] = (short) (last - first + 1);
			i++;
		}
		player.baseIndex = input.readShort();
		player.status = input.readByte();
		int template_id;
		short[] template;
		byte flip;
		int block_count;
		int setNum = input.readByte();
		player.actionFrames = new short[setNum][];
		for (int i = 0; i < setNum;) {
			flip = input.readByte();
			template_id = input.readShort();
			template = FrameDataLoader.pairTable[template_id];
			// The template's first entry gives the number of ten-byte blocks that follow the three
			// header entries.
			block_count = template[0];
			short[] data = EntryTable.createEntries(block_count);
			player.actionFrames[i] = data;
			data[0] = (short) template_id;
			data[2] = (short) flip;
			data[1] = (short) input.readByte();

			int iBase = 3;
			for (int j = 0; j < block_count; j++) {
				for (int k = 0; k < 10; k++) {
					data[iBase++] = (short) input.readByte();
				}
			}
			i++;
		}
		System.gc();
	}
}
