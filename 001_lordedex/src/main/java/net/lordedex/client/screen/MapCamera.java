package net.lordedex.client.screen;

import net.minecraft.util.Mth;

/**
 * The camera over the map: a point in the world and how large a chunk stands on screen.
 *
 * Following the player is a default rather than a position: until the view is dragged, zoomed or
 * moved by hand, every new frame puts the point back on the player.
 */
final class MapCamera {
	/** The wide end of the zoom. */
	static final float WIDEST = 0.25f;
	/** The near end of the zoom. */
	static final float CLOSEST = 64f;
	/** A cell size used to bound the scale when fitting chunks into view. */
	static final float PICKABLE = 4f;
	/** Half a doubling per wheel notch. */
	private static final float NOTCH = 1.41421356f;
	/** How long the zoom animation runs. */
	private static final long ZOOM_MILLIS = 170L;

	/** Where the view is centred, in world blocks - which do not move when the scale does. */
	private double blockX, blockZ;

	/**
	 * from and wanted are chunk sizes in pixels; the zoom animates from one to the other.
	 * changedAt is -1 when no animation is running.
	 */
	private float from = 7f, wanted = 7f;
	private long changedAt = -1L;
	private boolean following = true;

	/** Where the next frame may draw. */
	private Rect frame = new Rect(0, 0, 1, 1);

	/** The uncovered part of the frame; its middle is the view's centre. */
	private Rect stage = new Rect(0, 0, 1, 1);

	void frame(Rect cells, Rect clearOfDrawer) {
		frame = cells;
		stage = clearOfDrawer;
		// A scale below the low stop is brought back up to it.
		if (wanted < widest()) {
			from = wanted = widest();
			changedAt = -1L;
		}
		// Following re-reads the player's position every frame; any hand movement turns it off
		// through byHand.
		if (following) {
			blockX = net.lordedex.client.ClientState.blockX();
			blockZ = net.lordedex.client.ClientState.blockZ();
		}
	}

	Rect frame() {
		return frame;
	}

	private double middleX() {return stage.x() + stage.width() / 2.0;}
	private double middleY() {return stage.y() + stage.height() / 2.0;}

	/** The stage's middle, in whole pixels. */
	int stageX() {return stage.x() + stage.width() / 2;}
	int stageY() {return stage.y() + stage.height() / 2;}

	/** This frame's chunk size in pixels, zoom animation included. */
	float cell() {
		if (changedAt < 0L) return wanted;
		long elapsed = Anim.now() - changedAt;
		if (elapsed >= ZOOM_MILLIS) return wanted;
		return Anim.lerp(from, wanted, Anim.easeOut(elapsed / (float) ZOOM_MILLIS));
	}

	/** The cell size rounded to whole pixels, at least one. */
	int cellPx() {return Math.max(1, Math.round(cell()));}

	/** Whether the zoom is at {@link #CLOSEST}. */
	boolean atClosest() {return wanted >= CLOSEST - 0.001f;}
	boolean atWidest() {return wanted <= widest() + 0.001f;}

	/** The low stop. */
	private float widest() {return WIDEST;}

	/** Zoom by wheel notches, keeping the point under the given pixel still. */
	void zoomBy(float notches, double aroundX, double aroundY) {
		// Each notch multiplies the size by the square root of two, so two notches double it;
		// negative notches shrink it.
		zoomTo(wanted * (float) Math.pow(NOTCH, notches), aroundX, aroundY);
	}

	void zoomTo(float toCell, double aroundX, double aroundY) {
		float clamped = Mth.m_14036_(toCell, widest(), CLOSEST);
		// A zoom already pinned at a stop changes nothing, so following and the centre are left
		// alone.
		if (Math.abs(clamped - wanted) < 0.001f) return;
		// The block under the pixel is read before the scale changes, while it still matches the
		// picture.
		double blockAtX = blockAtX(aroundX), blockAtZ = blockAtZ(aroundY);
		from = cell();
		wanted = clamped;
		changedAt = Anim.now();
		// Puts the block that was under that pixel back under it at the new size.
		blockX = blockAtX - (aroundX - middleX()) * 16.0 / wanted;
		blockZ = blockAtZ - (aroundY - middleY()) * 16.0 / wanted;
		byHand();
	}

	/** Zoom about the middle of the stage. */
	void zoomTo(float toCell) {
		zoomTo(toCell, middleX(), middleY());
	}

	// --- Placing things in the frame. Every position the map draws goes through these. ---

	double screenX(double blockPosX) {return middleX() + (blockPosX - blockX) * cell() / 16.0;}
	double screenY(double blockPosZ) {return middleY() + (blockPosZ - blockZ) * cell() / 16.0;}

	/** Inverse: which block position lies under a pixel. */
	double blockAtX(double px) {return blockX + (px - middleX()) * 16.0 / cell();}
	double blockAtZ(double py) {return blockZ + (py - middleY()) * 16.0 / cell();}
	int chunkAtX(double px) {
		// Corrected against the rounded cell edges, so the answer matches the drawn image.
		int chunk = Mth.m_14107_(blockAtX(px) / 16.0);
		// Rounded cell edges can shift a boundary by up to a pixel, so the floored guess is moved
		// one chunk either way to agree with cellOf.
		if (Math.round(screenX(chunk * 16.0 + 16.0)) <= px) return chunk + 1;
		if (Math.round(screenX(chunk * 16.0)) > px) return chunk - 1;
		return chunk;
	}
	int chunkAtZ(double py) {
		int chunk = Mth.m_14107_(blockAtZ(py) / 16.0);
		if (Math.round(screenY(chunk * 16.0 + 16.0)) <= py) return chunk + 1;
		if (Math.round(screenY(chunk * 16.0)) > py) return chunk - 1;
		return chunk;
	}

	/** One chunk's box on screen, or {@code null} when it lies wholly outside the frame. */
	Rect cellOf(int chunkX, int chunkZ) {
		int x1 = (int) Math.round(screenX(chunkX * 16.0));
		int x2 = (int) Math.round(screenX(chunkX * 16.0 + 16.0));
		int y1 = (int) Math.round(screenY(chunkZ * 16.0));
		int y2 = (int) Math.round(screenY(chunkZ * 16.0 + 16.0));
		// Edges are rounded the same way as chunkAtX so neighbouring chunks share edges without
		// gaps or overlaps; a chunk smaller than a pixel still gets one.
		if (x2 <= frame.x() || x1 >= frame.right() || y2 <= frame.y() || y1 >= frame.bottom()) return null;
		return new Rect(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
	}

	/** An east-west run of chunks as one box. */
	Rect runOf(int chunkX, int chunkZ, int chunks) {
		int x1 = (int) Math.round(screenX(chunkX * 16.0));
		int x2 = (int) Math.round(screenX((chunkX + chunks) * 16.0));
		int y1 = (int) Math.round(screenY(chunkZ * 16.0));
		int y2 = (int) Math.round(screenY(chunkZ * 16.0 + 16.0));
		return new Rect(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
	}

	/** The chunk the view is centred on. */
	int centreChunkX() {return Mth.m_14107_(blockX / 16.0);}
	int centreChunkZ() {return Mth.m_14107_(blockZ / 16.0);}

	/** The range of chunks visible within the frame. */
	int firstChunkX() {return chunkAtX(frame.x());}
	/**
	 * right and bottom are exclusive, so the last visible pixel is one in.
	 */
	int lastChunkX() {return chunkAtX(frame.right() - 1);}
	int firstChunkZ() {return chunkAtZ(frame.y());}
	int lastChunkZ() {return chunkAtZ(frame.bottom() - 1);}

	/** Grab-and-drag: the world follows the pointer exactly. */
	void dragBy(double dx, double dy) {
		// Dividing by the current cell size makes the world move exactly as far as the pointer.
		lookBy(-dx * 16.0 / cell(), -dy * 16.0 / cell());
	}

	void lookBy(double blocksEast, double blocksSouth) {
		if (blocksEast == 0.0 && blocksSouth == 0.0) return;
		blockX += blocksEast;
		blockZ += blocksSouth;
		byHand();
	}

	/** Centre the view on a chunk. */
	void lookAt(int chunkX, int chunkZ) {
		blockX = chunkX * 16.0 + 8.0;
		blockZ = chunkZ * 16.0 + 8.0;
		byHand();
	}

	/** Frame two chunks and the space between them. */
	void fit(int x1, int z1, int x2, int z2) {
		// Three chunks of margin in each direction...
		int across = x2 - x1 + 3;
		int down = z2 - z1 + 3;
		float scale = Math.min((float) stage.width() / across, (float) stage.height() / down);
		// ...and at most 16 pixels per chunk.
		from = cell();
		// Capped at PICKABLE*4, 16 pixels per chunk, so fitting close chunks never zooms fully in.
		wanted = Mth.m_14036_(scale, widest(), Math.min(CLOSEST, PICKABLE * 4));
		changedAt = Anim.now();
		// The middle between the west edge of x1 and the east edge of x2: chunks 0 and 4 give
		// (0+4+1)*8 = 40.
		blockX = (x1 + x2 + 1) * 8.0;
		blockZ = (z1 + z2 + 1) * 8.0;
		byHand();
	}

	boolean following() {return following;}

	/** Centre on the player again and keep following. */
	void follow() {
		following = true;
		blockX = net.lordedex.client.ClientState.blockX();
		blockZ = net.lordedex.client.ClientState.blockZ();
	}

	private void byHand() {
		following = false;
	}
}
