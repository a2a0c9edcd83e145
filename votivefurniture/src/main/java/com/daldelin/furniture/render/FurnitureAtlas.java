/*
 * Packs furniture textures into shared square atlas pages and publishes where each one landed.
 * rebuild gathers an image for every requested id, sorts them tallest first and shelf-packs them
 * onto pages. Pages are kept apart by whether any pixel has partial alpha. It then uploads each
 * image with a one-pixel edge border, registers the pages and fills the slot map last. addDynamic,
 * blit and blitFrom later add or overwrite slots on the existing pages, and all pixel work runs on
 * the render thread.
 */
package com.daldelin.furniture.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.furniture.DaldelinFurnitureMod;
import com.daldelin.furniture.recolor.RecolorTextures;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class FurnitureAtlas {

	private FurnitureAtlas() {}

	/**
	 * Placement of one texture on a page: x,y is the inner corner past the padding, and
	 * u0,v0,uw,vh are that rectangle divided by the page size. For example, a 16x16 image at (1,1)
	 * on a 256 page gives u0 = 1/256 and uw = 16/256 = 0.0625.
	 */
	public static final class Slot {
		public final class_2960 page;
		public final float u0, v0, uw, vh;
		final Page owner;
		final int x, y, w, h;

		Slot(Page owner, int x, int y, int w, int h) {
			this.owner = owner;
			this.page = owner.id;
			this.x = x; this.y = y; this.w = w; this.h = h;
			float s = owner.size;
			this.u0 = x / s;
			this.v0 = y / s;
			this.uw = w / s;
			this.vh = h / s;
		}
	}

	private static final int PAD = 1;
	private static final int MAX_PAGE = 4096;

	private static final class PageTexture extends class_1044 {
		/**
		 * Left empty, so page pixels come only from the uploads done in this class.
		 */
		@Override public void method_4625(class_3300 manager) {}
	}

	private static final class Page {
		final class_2960 id;
		final boolean translucent;
		final int size;
		final PageTexture texture = new PageTexture();
		/**
		 * Shelf state: shelfY is the top of the current row, shelfH its tallest padded height so
		 * far and cursorX the next free column.
		 */
		int shelfY, shelfH, cursorX;

		Page(int index, boolean translucent, int size) {
			this.id = class_2960.method_60655("votivefurniture",
					"atlas/furniture_" + (translucent ? "translucent_" : "cutout_") + index);
			this.translucent = translucent;
			this.size = size;
		}

		// Shelf packing: fills rows left to right, opening a new row when the current one is full.
		Slot place(int w, int h) {
			// Each side gains PAD, so a 16x16 image needs 18x18. With size 256, cursorX 240 and pw
			// 18, 258 > 256 opens a new shelf. A null return lets the caller try another page.
			int pw = w + PAD * 2, ph = h + PAD * 2;
			if (pw > size || ph > size) return null;
			if (cursorX + pw > size) {
				shelfY += shelfH; shelfH = 0; cursorX = 0;
			}
			if (shelfY + ph > size) return null;
			Slot s = new Slot(this, cursorX + PAD, shelfY + PAD, w, h);
			cursorX += pw;
			if (ph > shelfH) shelfH = ph;
			return s;
		}
	}

	private static final Map<class_2960, Slot> SLOTS = new HashMap<>();
	private static final List<Page> PAGES = new ArrayList<>();
	/**
	 * generation counts rebuilds; skipped counts textures that got no slot since the last rebuild,
	 * including failed addDynamic calls.
	 */
	private static int generation, skipped;

	public static Slot slot(class_2960 tex) { return tex == null ? null : SLOTS.get(tex); }
	public static int generation() { return generation; }
	public static int pages() { return PAGES.size(); }
	public static int packed() { return SLOTS.size(); }
	public static int skipped() { return skipped; }

	public static synchronized void rebuild(class_3300 rm, Collection<class_2960> ids) {
		// Off the render thread the ids are copied and the whole rebuild is queued on the client
		// executor instead.
		if (!RenderSystem.isOnRenderThread()) {
			List<class_2960> snapshot = List.copyOf(ids);
			class_310.method_1551().execute(() -> rebuild(rm, snapshot));
			return;
		}
		class_1060 manager = class_310.method_1551().method_1531();
		// Old pages are passed to the texture manager by id before the lists are cleared; any
		// error is swallowed so the rebuild continues.
		for (Page p : PAGES) {
			try { manager.method_4615(p.id); } catch (Throwable ignored) {}
		}
		PAGES.clear();
		SLOTS.clear();
		skipped = 0;
		generation += 1;
		// The GPU limit is clamped to 256..4096: a limit of 16384 gives 4096, and 128 gives 256.
		int pageSize = Math.min(MAX_PAGE, Math.max(256, RenderSystem.maxSupportedTextureSize()));
		record Src(class_2960 id, class_1011 img, boolean owned, boolean translucent) {}
		List<Src> srcs = new ArrayList<>();
		for (class_2960 id : ids) {
			if (id == null || SLOTS.containsKey(id)) continue;
			// Sources are tried in order: animated frame, recolor bake, resource read, then an
			// already registered texture. Only the resource read sets owned, so only those images
			// are closed here.
			class_1011 img = FurnitureAnimatedTextures.frameImage(id);
			boolean owned = false;
			if (img == null) img = RecolorTextures.bakedImage(id);
			if (img == null) {
				try {
					Optional<class_3298> res = rm.method_14486(id);
					if (res.isPresent()) {
						try (InputStream in = res.get().method_14482()) {
							img = class_1011.method_4309(in);
						}
						// images read here belong to the atlas and are closed after upload
						owned = true;
					}
				} catch (Throwable t) {
					DaldelinFurnitureMod.LOGGER.warn("[atlas] не прочитать " + id + ": " + t);
					img = null;
				}
			}
			if (img == null) {
				class_1044 t = manager.method_4619(id);
				if (t instanceof class_1043 nib) img = nib.method_4525();
			}
			if (img == null) { skipped++; continue; }
			// Skipped images never reach the finally block, so owned ones are closed right away.
			if (img.method_4307() + PAD * 2 > pageSize || img.method_4323() + PAD * 2 > pageSize) {
				if (owned) img.close();
				skipped++; continue;
			}
			srcs.add(new Src(id, img, owned, partialAlpha(img)));
		}
		// tallest first, then widest, for tighter shelves
		srcs.sort((a, b) -> {
			int c = Integer.compare(b.img().method_4323(), a.img().method_4323());
			return c != 0 ? c : Integer.compare(b.img().method_4307(), a.img().method_4307());
		});
		Map<class_2960, Slot> placed = new HashMap<>();
		for (Src s : srcs) {
			Slot slot = null;
			// First fit among existing pages of the same alpha kind, otherwise a fresh page.
			for (Page p : PAGES) {
				if (p.translucent != s.translucent()) continue;
				slot = p.place(s.img().method_4307(), s.img().method_4323());
				if (slot != null) break;
			}
			if (slot == null) {
				Page p = new Page(PAGES.size(), s.translucent(), pageSize);
				PAGES.add(p);
				slot = p.place(s.img().method_4307(), s.img().method_4323());
			}
			if (slot == null) { skipped++; continue; }
			placed.put(s.id(), slot);
		}
		try {
			for (Page p : PAGES) {
				// Every page gets full-size storage before any image is written into it.
				TextureUtil.prepareImage(p.texture.method_4624(), 0, p.size, p.size);
				p.texture.method_23207();
				p.texture.method_4527(false, false);
			}
			for (Src s : srcs) {
				Slot slot = placed.get(s.id());
				if (slot == null) continue;
				// srcs mixes pages, so the slot's own page gets this call before each upload.
				slot.owner.texture.method_23207();
				uploadWithBorder(s.img(), slot);
			}
		} finally {
			// Owned images are closed even if an upload throws; borrowed ones stay with their
			// sources.
			for (Src s : srcs) if (s.owned()) s.img().close();
		}
		for (Page p : PAGES) {
			// Pages are registered only after all uploads, and SLOTS is filled last, so lookups
			// only find slots whose pixels are already in place.
			manager.method_4616(p.id, p.texture);
			FurnitureTextureTransparency.mark(p.id, p.translucent);
		}
		SLOTS.putAll(placed);
		DaldelinFurnitureMod.LOGGER.info("[atlas] мебель: " + SLOTS.size() + " текстур на " + PAGES.size() + " стр. по " + pageSize + ", мимо атласа " + skipped);
	}

	public static synchronized void addDynamic(class_2960 id, class_1011 img) {
		// Only extends existing pages and never opens one, so it does nothing before the first
		// rebuild or for an id that already has a slot.
		if (id == null || img == null || PAGES.isEmpty() || SLOTS.containsKey(id)) return;
		if (!RenderSystem.isOnRenderThread()) return;
		boolean translucent = partialAlpha(img);
		Slot slot = null;
		for (Page p : PAGES) {
			if (p.translucent != translucent) continue;
			slot = p.place(img.method_4307(), img.method_4323());
			if (slot != null) break;
		}
		if (slot == null) { skipped++; return; }
		slot.owner.texture.method_23207();
		uploadWithBorder(img, slot);
		SLOTS.put(id, slot);
	}

	public static synchronized void blit(class_2960 id, class_1011 img) {
		if (img == null) return;
		blitFrom(id, img, 0, 0, img.method_4307(), img.method_4323());
	}

	public static synchronized void blitFrom(class_2960 id, class_1011 img, int srcX, int srcY, int w, int h) {
		Slot s = SLOTS.get(id);
		// The source must match the slot size and lie inside the image. For a 16x64 strip and a
		// 16x16 slot, srcY 48 passes, but srcY 49 fails because 49 + 16 > 64.
		if (s == null || img == null || w != s.w || h != s.h) return;
		if (srcX < 0 || srcY < 0 || srcX + w > img.method_4307() || srcY + h > img.method_4323()) return;
		if (!RenderSystem.isOnRenderThread()) return;
		s.owner.texture.method_23207();
		uploadWithBorder(img, s, srcX, srcY);
	}

	private static void uploadWithBorder(class_1011 img, Slot s) {
		uploadWithBorder(img, s, 0, 0);
	}

	// Uploads the image and repeats its edge pixels into the one-pixel padding to avoid bleeding.
	private static void uploadWithBorder(class_1011 img, Slot s, int sx, int sy) {
		int w = s.w, h = s.h;
		// The first copy writes the w by h body; the next four repeat the left column at x-1, the
		// right column at x+w, the top row at y-1 and the bottom row at y+h.
		img.method_22619(0, s.x,     s.y,     sx,         sy,         w, h, false, false, false, false);
		img.method_22619(0, s.x - 1, s.y,     sx,         sy,         1, h, false, false, false, false);
		img.method_22619(0, s.x + w, s.y,     sx + w - 1, sy,         1, h, false, false, false, false);
		img.method_22619(0, s.x,     s.y - 1, sx,         sy,         w, 1, false, false, false, false);
		img.method_22619(0, s.x,     s.y + h, sx,         sy + h - 1, w, 1, false, false, false, false);
	}

	private static boolean partialAlpha(class_1011 img) {
		for (int y = 0; y < img.method_4323(); y++) {
			for (int x = 0; x < img.method_4307(); x++) {
				// The top byte is taken as alpha. Any value strictly between 0 and 255 sends the
				// whole image to the translucent pages, and the scan stops at the first such
				// pixel.
				int a = img.method_4315(x, y) >>> 24;
				if (a != 0 && a != 255) return true;
			}
		}
		return false;
	}
}
