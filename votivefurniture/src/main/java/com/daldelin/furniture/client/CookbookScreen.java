/*
 * Draws a recipe book panel and sends what the player does to the server. The panel has station
 * tabs, a recipe list that scrolls smoothly but holds only a window of rows, a detail pane, a
 * footer that shows either a search box or actions, and an optional pantry panel at the side. All
 * shown data comes from a CookbookSnapshot. update replaces it, and input handlers only send
 * CookbookNetworkClient requests and keep local view state until the next snapshot arrives. Scroll
 * offsets are throttled, and method_25393 resends them a limited number of times until the
 * snapshot's offset matches. Drawing and hit tests both use coordinates relative to the panel
 * origin from originX and originY.
 */
package com.daldelin.furniture.client;

import com.daldelin.furniture.brewing.BrewingDrinkAppearance;
import com.daldelin.furniture.brewing.BrewingDrinkCharacter;
import com.daldelin.furniture.net.CookbookNetworkClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Holds one snapshot at a time, plus purely local view state: scroll pixels, drag flags, pantry
 * animation, guide and ingredient paging, search text, and the last tab used in each folder.
 */
public final class CookbookScreen extends class_437 {
	/**
	 * The panel texture is drawn at 276×182. Every panel-relative coordinate below is measured
	 * from its top-left corner.
	 */
	private static final int PANEL_W = 276;
	private static final int PANEL_H = 182;
	/**
	 * A dark strip is drawn between CONTENT_BOTTOM - 4 and CONTENT_BOTTOM - 1, across the panel
	 * width less 5 pixels on each side.
	 */
	private static final int CONTENT_BOTTOM = 176;
	private static final int HEADER_TITLE_Y = 5;
	private static final int HEADER_DIVIDER_Y = 15;
	private static final int SUBHEADER_Y = 18;
	private static final int LIST_X = 13;
	private static final int LIST_Y = 30;
	private static final int LIST_W = 118;
	private static final int ROW_H = 20;
	/**
	 * Scroll limits are computed as tabTotal - VISIBLE_ROWS. With 30 recipes, the deepest
	 * first-row index is 24.
	 */
	private static final int VISIBLE_ROWS = 6;
	/**
	 * 30 + 20 × 6 = 150. The list area, the scrollbar track and the footer divider all end here.
	 */
	private static final int LIST_BOTTOM = LIST_Y + ROW_H * VISIBLE_ROWS;
	private static final int TAB_ICON = 32;
	/**
	 * Source size of a found category texture. The UNKNOWN fallback is sampled at 16 instead.
	 */
	private static final int TAB_ICON_SRC = 32;
	private static final int TAB_W = 34;
	/**
	 * Inactive tabs end this many pixels higher than the active one: 221 for the active tab, 218
	 * for the others.
	 */
	private static final int TAB_OVERLAP = 3;
	private static final int TAB_H = 42;
	private static final int TAB_GAP = 2;
	/**
	 * originY keeps at least this much room under the panel, so the tabs that hang below it stay
	 * on screen.
	 */
	private static final int TAB_MARGIN_BOTTOM = 41;
	private static final int TAB_SINK = 3;

	/** Вкладки, которые рисуются ванильным предметом вместо своей текстуры. */
	private static final Map<String, class_1792> VANILLA_TABS = Map.of();
	/**
	 * ARGB fill colours for tab bodies, edges and the gold accent. The folder models reuse some of
	 * them.
	 */
	private static final int TAB_PAGE = 0xFF4A3822;
	private static final int TAB_IDLE = 0xFF332621;
	private static final int TAB_LIT = 0xFF3D2E27;
	private static final int TAB_EDGE = 0xFF231A18;
	private static final int TAB_UNDER = 0xFF4F3B34;
	private static final int TAB_FRAME = 0xFF8C5C18;
	private static final int TAB_INNER = 0xFF6A4E2A;
	private static final int TAB_GOLD = 0xFFF3D076;

	/**
	 * The detail pane spans x 149 to 269, to the right of the list and its scrollbar.
	 */
	private static final int DETAIL_X = 149;
	private static final int DETAIL_W = 120;
	private static final int INGREDIENT_TITLE_Y = 29;
	private static final int INGREDIENT_Y = 40;
	private static final int GUIDE_Y = 49;
	private static final int INGREDIENT_ROW_H = 24;
	private static final int INGREDIENT_ROWS = 4;
	private static final int INGREDIENT_MORE_Y = 138;
	private static final int INGREDIENT_ICON = 18;
	private static final int INGREDIENT_PAD = 3;
	/**
	 * 3 + 18 + 3 + 2 = 26. Ingredient text starts right of the padded icon.
	 */
	private static final int INGREDIENT_TEXT_X = INGREDIENT_PAD + INGREDIENT_ICON + INGREDIENT_PAD + 2;

	private static final int FAVORITE_X = 261;
	private static final int FAVORITE_Y = 18;
	private static final int TRACK_X = 134;
	private static final int TRACK_Y = LIST_Y;
	/**
	 * 150 - 30 = 120 pixels. The thumb is 26 pixels tall, so it travels 94.
	 */
	private static final int TRACK_H = LIST_BOTTOM - TRACK_Y;
	private static final int FOOTER_X = 13;
	/**
	 * 149 + 120 - 13 = 256. This runs from the list's left edge to the detail pane's right edge.
	 */
	private static final int FOOTER_W = DETAIL_X + DETAIL_W - FOOTER_X;
	private static final int FOOTER_DIVIDER_Y = LIST_BOTTOM;
	private static final int FOOTER_STATION_Y = 159;
	/**
	 * Blocker hints start at 157. When the hint wraps to two lines it moves up by
	 * FOOTER_HINT_TWO_LINE_LIFT.
	 */
	private static final int FOOTER_HINT_Y = 155 + 2;
	private static final int FOOTER_HINT_LINE_H = 9;
	private static final int FOOTER_HINT_LINES = 2;
	private static final int FOOTER_HINT_TWO_LINE_LIFT = 3;
	/**
	 * Position of the cook button when the recipe has no steps. actionButtonY moves it to 148 when
	 * it has steps.
	 */
	private static final int COOK_X = 157;
	private static final int COOK_Y = 158;
	private static final int COOK_W = 104;
	private static final int COOK_H = 18;

	/**
	 * The pantry scroll eases over 120 ms.
	 */
	private static final long SCROLL_ANIMATION_NANOS = 120_000_000L;
	/**
	 * Offset requests are at least 45 ms apart. A newer target replaces a queued one that has not
	 * been sent.
	 */
	private static final long SCROLL_REQUEST_NANOS = 45_000_000L;
	/**
	 * After three unanswered resends the screen accepts the server's offset instead of the one it
	 * wanted.
	 */
	private static final int MAX_OFFSET_RETRIES = 3;
	private static final int MAX_PANTRY_RETRIES = 3;
	/**
	 * An open but empty pantry is requested again every 500 ms, at most MAX_PANTRY_RETRIES times.
	 */
	private static final long PANTRY_RETRY_NANOS = 500_000_000L;

	private static final int PANTRY_W = 150;
	private static final int PANTRY_H = 182;
	private static final int PANTRY_GAP = 3;
	private static final int PANTRY_PAD = 8;
	private static final int PANTRY_TITLE_Y = 9;
	private static final int PANTRY_SUB_Y = 20;
	private static final int PANTRY_LIST_Y = 34;
	private static final int PANTRY_ROW_H = 24;
	private static final int PANTRY_VISIBLE = 6;
	/**
	 * 34 + 24 × 6 = 178, so the pantry list nearly reaches the bottom of the 182-pixel panel.
	 */
	private static final int PANTRY_LIST_BOTTOM = PANTRY_LIST_Y + PANTRY_ROW_H * PANTRY_VISIBLE;
	private static final int PANTRY_ICON = 16;
	/**
	 * 8 + 16 + 5 = 29. Pantry text starts right of the 16-pixel item icon.
	 */
	private static final int PANTRY_TEXT_X = PANTRY_PAD + PANTRY_ICON + 5;
	/**
	 * These pantry coordinates are relative to the pantry panel's left edge. PANTRY_BUTTON_X and
	 * PANTRY_BUTTON_Y are the exception: the button sits on the main panel.
	 */
	private static final int PANTRY_TRACK_X = 135;
	private static final int PANTRY_BUTTON_SIZE = 16;
	private static final int PANTRY_BUTTON_X = 253;
	private static final int PANTRY_BUTTON_Y = 22;
	private static final int PANTRY_CLOSE_X = 133;
	private static final int PANTRY_CLOSE_Y = 6;
	private static final int PANTRY_CLOSE_SIZE = 11;
	/**
	 * Every texture resolves under votivefurniture:textures/gui/cookbook/ through texture().
	 */
	private static final class_2960 PANEL = texture("panel.png");

	/** Модельки шкафчиков — 22×23. */
	private static final int FOLDER_W = 22;
	/**
	 * originY reserves FOLDER_H + 2 = 25 pixels above the panel when folders are shown, so the
	 * raised folder models stay on screen.
	 */
	private static final int FOLDER_H = 23;
	/** Верх открытого шкафчика над панелью. */
	private static final int FOLDER_TOP = -23;
	private static final class_2960 FOLDER_KITCHEN = texture("folder_model_kitchen.png");
	private static final class_2960 FOLDER_ALCOHOL = texture("folder_model_alcohol.png");

	/** Размер исходника кружки. */
	private static final int CUP_TEX = 32;
	/**
	 * The cup is drawn as is. The mask on top is tinted with the item's colour to show the drink.
	 */
	private static final class_2960 DRINK_CLAY_CUP = texture("drink_clay_cup.png");
	private static final class_2960 DRINK_CLAY_CUP_LIQUID_MASK = texture("drink_clay_cup_liquid_mask.png");
	private static final class_2960 CLOSE_IDLE = texture("close_idle.png");
	private static final class_2960 CLOSE_HOVER = texture("close_hover.png");
	private static final class_2960 UNKNOWN = texture("unknown.png");
	private static final class_2960 ROW_IDLE = texture("row_idle.png");
	private static final class_2960 ROW_SELECTED = texture("row_sel.png");
	private static final class_2960 ROW_LOCKED = texture("row_lock.png");

	private static final class_2960 PANTRY_PANEL = texture("pantry_panel.png");
	private static final class_2960 TRACK = texture("scroll_track.png");
	private static final class_2960 THUMB = texture("scroll_thumb.png");
	private static final class_2960 THUMB_HOVER = texture("scroll_thumb_hover.png");
	private static final class_2960 COOK_IDLE = texture("btn_idle.png");
	private static final class_2960 COOK_HOVER = texture("btn_hover.png");
	/** Найденные значки вкладок по их id. */
	private final Map<String, TabIcon> tabIcons = new HashMap<>();

	/**
	 * Replaced as a whole by update. Every draw and hit test reads the current one.
	 */
	private CookbookSnapshot snapshot;
	/**
	 * Both are in pixels from the top of the whole list, that is offset × ROW_H. visualOffset
	 * divides viewPx back into fractional rows.
	 */
	private float viewPx;
	private float wantedPx;
	/**
	 * The first-row index the player's scrolling asks for. method_25393 resends it while
	 * snapshot.offset() differs.
	 */
	private int desiredOffset;
	/**
	 * One wheel notch moves wantedPx by 12 pixels.
	 */
	private static final float SCROLL_STEP_PX = 12.0F;
	/**
	 * State for press-and-drag on the list body: the y where the press started and wantedPx at
	 * that moment.
	 */
	private boolean draggingList;
	private int listDragY;
	private float listDragStart;
	/**
	 * The row under a list press. It is selected on release unless the pointer moved more than 3
	 * pixels.
	 */
	private CookbookSnapshot.Row pressedRow;
	private boolean draggingScrollbar;
	/**
	 * 13 is half of the 26-pixel thumb, so a click off the thumb centres it on the pointer.
	 */
	private int scrollbarGrabOffset = 13;
	/**
	 * -1 means no thumb position is held. While dragging, draggedThumbY overrides the computed
	 * position. renderedThumbY is the last drawn position, read by clicks.
	 */
	private int draggedThumbY = -1;
	private int renderedThumbY = -1;
	private boolean pantryOpen;
	/**
	 * Set only when the player opens the pantry. It lets the empty message show only after a
	 * request was made.
	 */
	private boolean pantryRequested;
	private boolean pantryDragging;
	private int pantryGrabOffset = 13;
	private int pantryRetries;
	private long lastPantryRequest;
	private int offsetRetries;
	private int pantryOffset;
	private float pantryFrom;
	/**
	 * 0 means no animation is running. Otherwise the scroll eases from pantryFrom to pantryOffset,
	 * starting at this nanoTime.
	 */
	private long pantryAnimationStarted;
	/**
	 * The last offset queued. scrollToPx queues a request only when desiredOffset differs from it.
	 */
	private int requestedOffset;
	/**
	 * Starts at -1, so the first update for the same tab always counts as a size change and
	 * resyncs the offsets.
	 */
	private int listSize = -1;
	/**
	 * -1 means no request is waiting. Any other value is sent by flushOffsetRequest.
	 */
	private int queuedOffset = -1;
	private long lastOffsetRequest;
	/** Последняя вкладка каждого шкафчика — на неё ведёт клик по шкафчику. */
	private String kitchenTab = "all";
	/**
	 * The remembered tab for each folder. A click on a folder goes back to it.
	 */
	private String alcoholTab = "alcohol";
	private boolean guideOpen;
	/**
	 * guideScroll counts wrapped guide lines. ingredientOffset counts ingredient rows.
	 */
	private int guideScroll;
	private int ingredientOffset;
	/**
	 * Set only for parents of one package, checked by class name. method_25419 returns to it;
	 * otherwise the superclass close path runs.
	 */
	private final class_437 parent;

	/**
	 * Scroll state starts at the snapshot's offset with no animation. Offset 4 gives wantedPx =
	 * viewPx = 80.
	 */
	public CookbookScreen(CookbookSnapshot snapshot, class_437 parent) {
		super(class_2561.method_43470("Книга рецептов"));
		this.parent = parent != null && parent.getClass().getName().startsWith("com.daldelin.oblik.") ? parent : null;
		this.snapshot = snapshot;
		requestedOffset = snapshot.offset();
		desiredOffset = snapshot.offset();
		wantedPx = viewPx = snapshot.offset() * ROW_H;
		// The opening tab goes into the slot of the folder it belongs to, so a later folder click
		// can return to it.
		if (isAlcoholTab(snapshot.activeTab())) {
			alcoholTab = snapshot.activeTab();
		} else {
			kitchenTab = snapshot.activeTab();
		}
	}

	/**
	 * Applies a new snapshot. Local state is reset according to how far it differs: folder,
	 * selected recipe, tab, then list size. After that the view is clamped to the new row window.
	 */
	public void update(CookbookSnapshot snapshot) {
		boolean sameTab = this.snapshot.activeTab().equals(snapshot.activeTab());
		// Compared against the old snapshot before it is replaced, which is why this and sameTab
		// are computed first.
		boolean changedFolder = isAlcoholTab(this.snapshot.activeTab()) != isAlcoholTab(snapshot.activeTab());
		/* Запоминаем активную вкладку её шкафчика. */
		if (!isAlcoholTab(snapshot.activeTab())) {
			kitchenTab = snapshot.activeTab();
		} else {
			alcoholTab = snapshot.activeTab();
		}
		// Switching folders closes the pantry and clears search locally. No search request is sent
		// for the clearing.
		if (changedFolder) {
			pantryOpen = false;
			pantryRequested = false;
			search = "";
			searchFocused = false;
		}

		// A different or missing recipe resets the guide and the ingredient paging, so they never
		// carry over to another recipe.
		if (this.snapshot.detail() == null || snapshot.detail() == null
				|| !this.snapshot.detail().id().equals(snapshot.detail().id())) {
			guideOpen = false;
			guideScroll = 0;
			ingredientOffset = 0;
		}
		this.snapshot = snapshot;
		// Keeps the paging in range for the new list. With 7 ingredients and 4 rows, the offset is
		// capped at 3.
		if (snapshot.detail() != null) ingredientOffset = Math.min(ingredientOffset, Math.max(0, snapshot.detail().ingredients().size() - INGREDIENT_ROWS));
		// On a tab change the view jumps straight to the server's offset: pixels are set with no
		// clamping and no easing. Any drag is cancelled, and applyWindow is skipped.
		if (!sameTab) {
			pantryOffset = 0;
			pantryAnimationStarted = 0L;
			listSize = snapshot.tabTotal();
			desiredOffset = snapshot.offset();
			wantedPx = viewPx = snapshot.offset() * ROW_H;
			cancelScrollbarDrag();
			return;
		}
		// When the tab's total changes, the local target is given up in favour of the server's
		// offset. viewPx is left for applyWindow to clamp.
		if (listSize != snapshot.tabTotal()) {
			listSize = snapshot.tabTotal();
			desiredOffset = snapshot.offset();
			requestedOffset = snapshot.offset();
			wantedPx = snapshot.offset() * ROW_H;
		}
		// Once the server reports the wanted offset, the retry budget starts over.
		if (snapshot.offset() == desiredOffset) {
			offsetRetries = 0;
		}
		if (!snapshot.pantry().isEmpty()) {
			pantryRetries = 0;
		}
		applyWindow();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Runs three checks, at most one per call. First a queued offset whose 45 ms gap has passed is
	 * sent. Then, if the server offset still differs from desiredOffset and no scrollbar drag is
	 * active, it is resent or given up. Last, an empty open pantry is requested again.
	 */
	public void method_25393() {
		if (queuedOffset >= 0 && System.nanoTime() - lastOffsetRequest >= SCROLL_REQUEST_NANOS) {
			flushOffsetRequest();
			return;
		}
		if (queuedOffset < 0 && !draggingScrollbar && snapshot.offset() != desiredOffset
				&& System.nanoTime() - lastOffsetRequest >= SCROLL_REQUEST_NANOS) {
			// After three resends the server's offset is taken as the target, so the request loop
			// ends.
			if (offsetRetries >= MAX_OFFSET_RETRIES) {
				offsetRetries = 0;
				desiredOffset = snapshot.offset();
				requestedOffset = snapshot.offset();
				wantedPx = snapshot.offset() * ROW_H;
				applyWindow();
				return;
			}
			offsetRetries++;
			queueOffsetRequest(desiredOffset);
			return;
		}
		// Retries stop once three have been sent, or when update sees a non-empty pantry and
		// resets the count.
		if (pantryOpen && snapshot.pantry().isEmpty() && pantryRetries < MAX_PANTRY_RETRIES
				&& System.nanoTime() - lastPantryRequest >= PANTRY_RETRY_NANOS) {
			pantryRetries++;
			lastPantryRequest = System.nanoTime();
			CookbookNetworkClient.pantry(true);
		}
	}

	/**
	 * The server is told the book closed before the screen switches to the kept parent, or before
	 * the superclass close runs when there is none.
	 */
	@Override
	public void method_25419() {
		CookbookNetworkClient.close();
		if (parent != null && field_22787 != null) {
			field_22787.method_1507(parent);
		} else {
			super.method_25419();
		}
	}

	/**
	 * Covers the whole screen with a translucent dark fill instead of a textured background.
	 */
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		/* Затемняем мир под книгой. */
		context.method_25294(0, 0, field_22789, field_22790, 0x990B0808);
	}

	/**
	 * Draws in a fixed order, and the order sets what covers what. The pantry comes after the
	 * detail pane. The folder models come after it, above the panel's top edge. The tooltip comes
	 * last, once the translation is popped, because it works in screen coordinates.
	 */
	@Override
	public void method_25394(class_332 context, int mx0, int my0, float delta) {
		method_25420(context, mx0, my0, delta);
		int left = originX(), top = originY();
		// Mouse coordinates are shifted into panel space here. Every draw helper and hit test
		// below takes these panel-relative values.
		int mx = mx0 - left, my = my0 - top;
		context.method_25290(PANEL, left, top, 0, 0, PANEL_W, PANEL_H, PANEL_W, PANEL_H);
		context.method_25294(left + 5, top + CONTENT_BOTTOM - 4, left + PANEL_W - 5, top + CONTENT_BOTTOM - 1, 0xFF382A25);

		context.method_51448().method_22903();
		// Pushes a translation to the panel origin. It must be popped before drawTooltip.
		context.method_51448().method_46416(left, top, 0);
		drawHeader(context);
		drawTabs(context, mx, my);
		drawClose(context, mx, my);
		drawRows(context, mx, my);
		drawScrollbar(context, mx, my);
		drawDetail(context);
		drawFooter(context, mx, my);
		drawPantryButton(context, mx, my);
		if (pantryOpen) {
			drawPantry(context, mx, my);
		}
		drawFolders(context, mx, my);
		context.method_51448().method_22909();
		drawTooltip(context, mx, my, mx0, my0);
	}

	/**
	 * Takes left clicks only; other buttons are consumed and do nothing. Hit tests run in priority
	 * order and the first match wins. The order is folders, search, close, tabs, favorite, guide
	 * toggle, cook, pantry button, pantry close, pantry track, pantry body, list, main track.
	 * Every click is reported handled.
	 */
	@Override
	public boolean method_25402(double clickX, double clickY, int button) {
		if (button != 0) {
			return true;
		}
		int mx = (int) clickX - originX();
		int my = (int) clickY - originY();
		int folder = folderAt(mx, my);
		// Folder models lie above the panel (my < 0), so testing them first keeps them from
		// reaching anything else.
		if (folder >= 0) {
			searchFocused = false;
			cancelScrollbarDrag();
			if (pantryOpen) {
				closePantry();
			}
			selectFolder(folder);
			return true;
		}
		boolean onSearch = snapshot.detail() == null && overSearch(mx, my);
		// Any click elsewhere drops search focus. The search box exists only when no recipe is
		// selected.
		searchFocused = onSearch;
		if (onSearch) {
			return true;
		}
		if (overClose(mx, my)) {
			method_25419();
			return true;
		}
		int tab = tabAt(mx, my);
		if (tab >= 0) {
			cancelScrollbarDrag();
			CookbookNetworkClient.tab(stationTabs().get(tab).id());
			return true;
		}
		var detail = snapshot.detail();
		if (overFavorite(mx, my) && detail != null && detail.learned()) {
			CookbookNetworkClient.favorite();
			return true;
		}
		// The guide toggle and the cook button share one rectangle. For recipes with steps and the
		// pantry closed, a click toggles the guide. Otherwise the click falls through to cooking.
		if (!pantryOpen && detail != null && !detail.steps().isEmpty() && overCook(mx, my)) {
			guideOpen = !guideOpen;
			return true;
		}
		if (detail != null && detail.canCook() && overCook(mx, my)) {
			CookbookNetworkClient.cook();
			return true;
		}
		if (overPantryButton(mx, my)) {
			if (pantryOpen) {
				closePantry();
			} else {
				// Opening starts at the top with no animation and a fresh retry count.
				// lastPantryRequest is stamped so the first retry waits 500 ms.
				pantryOpen = true;
				pantryRequested = true;
				pantryOffset = 0;
				pantryAnimationStarted = 0L;
				pantryRetries = 0;
				lastPantryRequest = System.nanoTime();
				CookbookNetworkClient.pantry(true);
			}
			return true;
		}
		if (pantryOpen && overPantryClose(mx, my)) {
			closePantry();
			return true;
		}
		if (pantryOpen && overPantryTrack(mx, my)) {
			pantryDragging = true;
			int thumb = pantryThumbY(pantryVisualOffset());
			// A press on the thumb keeps the grab point. A press elsewhere on the track centres
			// the thumb on the pointer, then drags to it.
			pantryGrabOffset = my >= thumb && my < thumb + 26 ? my - thumb : 26 / 2;
			dragPantryTo(my);
			return true;
		}
		// Clicks on the pantry body are consumed so they don't reach the list underneath.
		if (pantryOpen && overPantry(mx, my)) {
			return true;
		}
		if (button == 0 && mx >= LIST_X && mx < LIST_X + LIST_W && my >= LIST_Y && my < LIST_BOTTOM) {
			// rowByIndex returns null for rows outside the window or with blank ids. A press there
			// can drag but selects nothing.
			pressedRow = rowByIndex(rowIndexAt(mx, my));
			// Dragging is enabled only when the tab has more than 6 recipes. Otherwise a press can
			// only select.
			draggingList = snapshot.tabTotal() > VISIBLE_ROWS;
			listDragY = my;
			listDragStart = wantedPx;
			return true;
		}
		if (overTrack(mx, my) && snapshot.tabTotal() > VISIBLE_ROWS) {
			// Uses the thumb position from the last draw, so a click matches what was on screen
			// even mid-animation.
			int currentThumbY = renderedThumbY >= 0 ? renderedThumbY : thumbY(visualOffset());
			draggingScrollbar = true;
			// A press on the thumb keeps its position and only records the offset, so the thumb
			// doesn't jump. A press on the bare track moves the thumb centre to the pointer.
			if (my >= currentThumbY && my < currentThumbY + 26) {
				scrollbarGrabOffset = my - currentThumbY;
				draggedThumbY = currentThumbY;
			} else {
				scrollbarGrabOffset = 26 / 2;
				dragScrollbarTo(my);
			}
			return true;
		}
		return true;
	}

	/**
	 * Routes left-button drags by whichever drag was started on press, in the order pantry thumb,
	 * scrollbar thumb, list body.
	 */
	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button == 0 && pantryDragging) {
			dragPantryTo((int) mouseY - originY());
			return true;
		}
		if (button == 0 && draggingScrollbar) {
			dragScrollbarTo((int) mouseY - originY());
			return true;
		}
		if (button == 0 && draggingList) {
			int my = (int) mouseY - originY();
			// Movement within 3 pixels still counts as a click on the pressed row.
			if (pressedRow != null && Math.abs(my - listDragY) <= 3) {
				return true;
			}
			pressedRow = null;
			// Past the dead zone the row press is dropped and the list follows the pointer. Moving
			// up 10 pixels adds 10 to wantedPx.
			scrollToPx(listDragStart + (listDragY - my));
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	/**
	 * Ends the active drag. A finished scrollbar drag sends any queued offset at once instead of
	 * waiting for the tick.
	 */
	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0 && pantryDragging) {
			pantryDragging = false;
			return true;
		}
		if (button == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			draggedThumbY = -1;
			flushOffsetRequest();
			return true;
		}
		if (button == 0 && (draggingList || pressedRow != null)) {
			var row = pressedRow;
			draggingList = false;
			pressedRow = null;
			// The row is selected only if pressedRow survived the drag, so rows are never selected
			// by scrolling.
			if (row != null && !row.id().isBlank()) {
				CookbookNetworkClient.select(row.id());
			}
			flushOffsetRequest();
			return true;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

	/**
	 * Sends each wheel notch to the first region that wants it: pantry, open guide, ingredient
	 * list of a recipe with steps, then the main list or its track. Every wheel event is reported
	 * handled, including a zero vertical amount.
	 */
	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		int mx = (int) mouseX - originX();
		int my = (int) mouseY - originY();
		if (verticalAmount == 0) {
			return true;
		}
		if (pantryOpen && overPantry(mx, my)) {
			// Positive amounts scroll up one pantry row and negative ones scroll down, through the
			// eased scrollPantry.
			scrollPantry(verticalAmount > 0 ? -1 : 1);
			return true;
		}
		// Three guide lines per notch, clamped to 0..lines - visible. With 20 lines and 9 visible,
		// guideScroll stays within 0..11.
		if (guideOpen && mx >= DETAIL_X && mx < DETAIL_X + DETAIL_W && my >= GUIDE_Y && my < actionButtonY() - 4) {
			guideScroll = Math.max(0,
					Math.min(Math.max(0, guideLines().size() - guideVisibleLines()),
					guideScroll + (verticalAmount > 0 ? -3 : 3)));
			return true;
		}
		// Ingredient paging by the wheel exists only for recipes with steps, one row per notch.
		if (!guideOpen && snapshot.detail() != null && !snapshot.detail().steps().isEmpty()
				&& mx >= DETAIL_X && mx < DETAIL_X + DETAIL_W
				&& my >= INGREDIENT_Y && my < LIST_BOTTOM) {
			ingredientOffset = Math.max(0,
					Math.min(Math.max(0, snapshot.detail().ingredients().size() - INGREDIENT_ROWS),
					ingredientOffset + (verticalAmount > 0 ? -1 : 1)));
			return true;
		}
		// A list that fits in 6 rows doesn't scroll.
		if (snapshot.tabTotal() <= VISIBLE_ROWS) {
			return true;
		}
		if ((mx >= LIST_X && mx < LIST_X + LIST_W && my >= LIST_Y && my < LIST_BOTTOM) || overTrack(mx, my)) {
			// Clearing draggedThumbY makes the thumb follow the new view position rather than an
			// old drag position.
			draggedThumbY = -1;
			// One notch up (verticalAmount 1) lowers wantedPx by 12 pixels. scrollToPx clamps the
			// result and may queue a request.
			scrollToPx(wantedPx - (float) verticalAmount * SCROLL_STEP_PX);
		}
		return true;
	}

	/**
	 * Escape closes the pantry first, unless the search box has focus. While the search box has
	 * focus (and no recipe is selected), every key is consumed. Otherwise Escape closes the
	 * screen.
	 */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && pantryOpen && !searchFocused) {
			closePantry();
			return true;
		}
		if (searchFocused && snapshot.detail() == null) {
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
				searchFocused = false;
				return true;
			}
			// Backspace sends the shortened text directly, not through setSearch. On empty text it
			// sends nothing.
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
				if (!search.isEmpty()) {
					search = search.substring(0, search.length() - 1);
					CookbookNetworkClient.search(search);
				}
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
				searchFocused = false;
				return true;
			}
			// The first key check appends text read from the client. The second clears the search.
			// Both go through setSearch for filtering and the length cap.
			if (class_437.method_25437(keyCode)) {
				setSearch(search + field_22787.field_1774.method_1460());
				return true;
			}
			if (class_437.method_25436(keyCode) || class_437.method_25439(keyCode)) {
				setSearch("");
				return true;
			}
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			method_25419();
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/**
	 * Typed characters are appended only while the search box has focus and no recipe is selected.
	 * Control characters, DEL and the section sign are dropped, and any other character is
	 * consumed.
	 */
	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (searchFocused && snapshot.detail() == null) {
			if (chr >= 32 && chr != 127 && chr != '§') {
				setSearch(search + chr);
				return true;
			}
			return true;
		}
		return super.method_25400(chr, modifiers);
	}

	/**
	 * Removes control characters, cuts the result to 40 characters, and sends a search request
	 * only when the result differs from the current text. A duplicate keystroke past the limit
	 * therefore sends nothing.
	 */
	private void setSearch(String value) {
		var clean = value.replaceAll("\\p{Cntrl}", "");
		if (clean.length() > SEARCH_LIMIT) {
			clean = clean.substring(0, SEARCH_LIMIT);
		}
		if (clean.equals(search)) {
			return;
		}

		search = clean;
		CookbookNetworkClient.search(search);
	}

	/**
	 * The folder models, their hit area and the space above the panel all depend on a tab with id
	 * "alcohol" being present.
	 */
	private boolean hasAlcoholFolder() {
		return snapshot.tabs().stream().anyMatch(tab -> tab.id().equals("alcohol"));
	}

	/** Вкладки открытого шкафчика: кухонные или алкогольные. */
	private List<CookbookSnapshot.Tab> stationTabs() {
		// Keeps the tabs of the active tab's folder, so the tab row shows either kitchen tabs or
		// alcohol tabs, never both.
		boolean alcohol = isAlcoholTab(snapshot.activeTab());
		return snapshot.tabs().stream().filter(tab -> isAlcoholTab(tab.id()) == alcohol).toList();
	}

	/**
	 * Matches "alcohol" exactly or the "alcohol_" prefix. "alcohol_pot" counts, "alcoholic" does
	 * not.
	 */
	private static boolean isAlcoholTab(String id) {
		return id.equals("alcohol") || id.startsWith("alcohol_");
	}

	/** 0 — кухня, 1 — алкоголь; открытый шкафчик поднят выше. */
	private int folderTop(int index) {
		// Index 0 is the kitchen folder and 1 the alcohol folder. The one matching the active
		// tab's folder rises to -23, the other to -20.
		return isAlcoholTab(snapshot.activeTab()) == (index == 1) ? FOLDER_TOP : -20;
	}

	/**
	 * Only the strip above the panel (my < 0) is tested, and only when folders are shown. The
	 * inactive folder's hit area is 3 pixels shorter, matching its drawn height.
	 */
	private int folderAt(int mx, int my) {
		if (!hasAlcoholFolder() || my >= 0) {
			return -1;
		}
		for (int i = 0; i < 2; i++) {
			if (mx >= folderLeft(i) && mx < folderLeft(i) + FOLDER_W && my >= folderTop(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 220 for the kitchen folder and 245 for the alcohol folder. Each model is 22 wide, leaving a
	 * 3-pixel gap.
	 */
	private int folderLeft(int index) {
		return FOLDER_W * 10 + index * 25;
	}

	/**
	 * Переключает на запомненную вкладку шкафчика, а если её уже нет —
	 * на общую вкладку этого шкафчика.
	 */
	private void selectFolder(int folder) {
		String remembered = folder == 1 ? alcoholTab : kitchenTab;
		// Falls back to the folder's general tab when the remembered id is no longer in the
		// snapshot's tab list.
		String target = snapshot.tabs().stream().anyMatch(tab -> tab.id().equals(remembered))
				? remembered : folder == 1 ? "alcohol" : "all";
		// No request is sent when the target is already active.
		if (!snapshot.activeTab().equals(target)) {
			cancelScrollbarDrag();
			CookbookNetworkClient.tab(target);
		}
	}

	/**
	 * Each folder model is stacked from fills between its top and y 0: border, top highlight,
	 * right and bottom edges, inner frame and page. The icon is centred on top of them.
	 */
	private void drawFolders(class_332 context, int mouseX, int mouseY) {
		if (!hasAlcoholFolder()) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			int left = folderLeft(i);
			int top = folderTop(i);
			int right = left + FOLDER_W;
			boolean active = isAlcoholTab(snapshot.activeTab()) == (i == 1);
			boolean hovered = folderAt(mouseX, mouseY) == i;
			int highlight = active ? TAB_GOLD : 0xFF695247;
			int edge = active ? 0xFF79501C : 0xFF281C17;
			int inner = hovered ? 0xFF8E6A40 : active ? 0xFF654921 : 0xFF43312A;
			int page = hovered ? 0xFF55402B : active ? TAB_PAGE : TAB_IDLE;
			context.method_25294(left, top, right, 0, active ? 0xFFA47835 : 0xFF695247);
			context.method_25294(left, top, right, top + 1, highlight);
			context.method_25294(right - 1, top + 1, right, 0, edge);
			context.method_25294(left + 1, -1, right, 0, edge);
			context.method_25294(left + 1, top + 1, right - 1, -1, inner);
			context.method_25294(left + 2, top + 2, right - 2, -2, page);
			context.method_25293(i == 0 ? FOLDER_KITCHEN : FOLDER_ALCOHOL,
					left + 3, top + (-top - 16) / 2, 16, 16, 0, 0, 32, 32, 32, 32);
		}
	}

	/**
	 * The tab's known/total count is right-aligned to the list's right edge at x 131.
	 */
	private void drawHeader(class_332 context) {
		context.method_27535(field_22793, class_2561.method_43470("Книга рецептов"), 8, HEADER_TITLE_Y, 0xD8B078);
		context.method_25294(7, HEADER_DIVIDER_Y, PANEL_W - 7, HEADER_DIVIDER_Y + 1, 0x66493328);
		context.method_27535(field_22793, class_2561.method_43470(activeTabTitle()), LIST_X, SUBHEADER_Y, 0xC59A66);
		String tabProgress = snapshot.tabKnown() + "/" + snapshot.tabTotal();
		int progressX = LIST_X + LIST_W - field_22793.method_1727(tabProgress);
		context.method_27535(field_22793, class_2561.method_43470(tabProgress), progressX, SUBHEADER_Y, 0x75675D);
	}

	/**
	 * Icon brightness is 1 for the active tab, 0.72 for a hovered inactive tab and 0.55 otherwise.
	 */
	private void drawTabs(class_332 context, int mx, int my) {
		var tabs = stationTabs();
		int hover = tabAt(mx, my);
		int pitch = tabPitch();
		int left = tabsLeft();
		for (int i = 0; i < tabs.size(); i++) {
			int tx = left + i * pitch;
			boolean active = tabs.get(i).id().equals(snapshot.activeTab());
			boolean lit = hover == i && !active;
			drawTab(context, tx, active, lit);
			drawTabIcon(context, tabs.get(i).id(), tx, active, active ? 1f : lit ? 0.72f : 0.55f);
		}
	}

	/**
	 * Draws a body fill, side frames and a bottom edge. The active tab gets a gold bottom line
	 * with an inner shade above it; inactive tabs get a light line along their top.
	 */
	private void drawTab(class_332 context, int tx, boolean active, boolean lit) {
		int body = active ? TAB_PAGE : lit ? TAB_LIT : TAB_IDLE;
		int frame = active ? TAB_FRAME : TAB_EDGE;
		int top = tabTop(active), bottom = tabBottom(active);

		context.method_25294(tx, top, tx + TAB_W, bottom, body);
		context.method_25294(tx, top, tx + 1, bottom, frame);
		context.method_25294(tx + TAB_W - 1, top, tx + TAB_W, bottom, frame);
		context.method_25294(tx, bottom - 1, tx + TAB_W, bottom, active ? TAB_GOLD : TAB_EDGE);

		if (active) {
			context.method_25294(tx + 1, bottom - 2, tx + TAB_W - 1, bottom - 1, TAB_INNER);
		} else {
			context.method_25294(tx + 1, top, tx + TAB_W - 1, top + 1, TAB_UNDER);
		}
	}

	/**
	 * All tabs start 3 pixels inside the panel (y 179), so they look tucked under its bottom edge.
	 */
	private int tabTop(boolean active) {
		return PANEL_H - TAB_SINK;
	}

	/**
	 * 182 - 3 + 42 = 221 for the active tab, and 218 for inactive ones.
	 */
	private int tabBottom(boolean active) {
		return PANEL_H - TAB_SINK + TAB_H - (active ? 0 : TAB_OVERLAP);
	}

	/**
	 * Draws the tab's icon clipped to the inside of the tab. The clip is given in screen
	 * coordinates (the origin is added), while the drawing calls use the translated panel space.
	 * Both paths end the clip before returning.
	 */
	private void drawTabIcon(class_332 context, String tabId, int tx, boolean active, float bright) {
		int screenX = originX(), screenY = originY();
		int top = tabTop(active);

		/* Значок обрезается по границам вкладки. */
		context.method_44379(screenX + tx + 1, screenY + top + 1,
				screenX + tx + TAB_W - 1, screenY + tabBottom(active) - 1);

		// The active tab has 221 - 179 - 3 = 39 visible pixels, so a 32-pixel icon sits at y 182 +
		// 3 = 185. An inactive tab puts it at 184.
		int visible = tabBottom(active) - top - 3;
		top += 3;

		var vanilla = VANILLA_TABS.get(tabId);
		if (vanilla != null) {
			int ix = tx + 1;
			int iy = top + (visible - TAB_ICON) / 2;
			context.method_51448().method_22903();
			context.method_51448().method_46416(ix, iy, 0);
			// Items are drawn at double scale so they fill the 32-pixel icon square like a texture
			// would.
			context.method_51448().method_22905(2f, 2f, 1f);
			context.method_51427(new class_1799(vanilla), 0, 0);
			context.method_51448().method_22909();
			context.method_44380();
			return;
		}
		var icon = tabIcon(tabId);

		int ix = tx + 1;
		int iy = top + (visible - TAB_ICON) / 2;
		// The grey tint dims the icon. It is reset to white right after, so later drawing is not
		// tinted.
		context.method_51422(bright, bright, bright, 1f);
		context.method_25293(icon.texture(), ix, iy, TAB_ICON, TAB_ICON, 0, 0, icon.source(), icon.source(), icon.source(), icon.source());
		context.method_51422(1f, 1f, 1f, 1f);
		context.method_44380();
	}

	/**
	 * A texture together with the square source size used to sample it.
	 */
	private record TabIcon(class_2960 texture, int source) {
	}

	/**
	 * Tabs are 34 wide, but their spacing shrinks to fit the panel. Ten tabs get min(34, 27) = 27,
	 * so neighbours overlap by 7 pixels.
	 */
	private int tabPitch() {
		int count = stationTabs().size();
		if (count <= 1) {
			return TAB_W;
		}
		return Math.min(TAB_W, PANEL_W / count);
	}

	/**
	 * Centres the tab row. Three tabs span 102 pixels and start at (276 - 102) / 2 = 87.
	 */
	private int tabsLeft() {
		int count = stationTabs().size();
		int span = count * tabPitch();
		return Math.max(0, (PANEL_W - span) / 2);
	}

	/**
	 * Centres the panel horizontally in the screen.
	 */
	private int originX() {
		return (field_22789 - PANEL_W) / 2;
	}

	/**
	 * Centres the panel vertically but lifts it to keep 41 pixels free below for the tabs, and
	 * never lets it go above the folder margin. With a height of 240 and folders shown: min(29,
	 * 17) = 17, raised to 25.
	 */
	private int originY() {
		int topMargin = hasAlcoholFolder() ? FOLDER_H + 2 : 0;
		return Math.max(topMargin, Math.min((field_22790 - PANEL_H) / 2, field_22790 - PANEL_H - TAB_MARGIN_BOTTOM));
	}

	/**
	 * Empty text is shown only for a pantry the player opened that has no items yet.
	 */
	private String pantryEmptyLine() {
		return snapshot.pantry().isEmpty() && pantryRequested ? "Здесь пока пусто" : "";
	}

	/**
	 * Puts the pantry 3 pixels right of the panel if it fits on screen, else 3 pixels left of it.
	 * If neither fits, it overlaps the panel's right part at x 126. The result is relative to the
	 * panel origin.
	 */
	private int pantryX() {
		int right = PANEL_W + PANTRY_GAP;
		if (originX() + right + PANTRY_W <= field_22789) {
			return right;
		}
		int left = -PANTRY_W - PANTRY_GAP;
		if (originX() + left >= 0) {
			return left;
		}
		return PANEL_W - PANTRY_W;
	}

	private boolean overPantry(int x, int y) {
		int left = pantryX();
		return x >= left && x < left + PANTRY_W && y >= 0 && y < PANEL_H;
	}

	private boolean overPantryButton(int x, int y) {
		return x >= PANTRY_BUTTON_X && x < PANTRY_BUTTON_X + PANTRY_BUTTON_SIZE
				&& y >= PANTRY_BUTTON_Y && y < PANTRY_BUTTON_Y + PANTRY_BUTTON_SIZE;
	}

	/**
	 * The button is lit while hovered or while the pantry is open, so it also shows the pantry's
	 * state.
	 */
	private void drawPantryButton(class_332 context, int mouseX, int mouseY) {
		boolean lit = pantryOpen || overPantryButton(mouseX, mouseY);
		if (lit) {
			context.method_25294(PANTRY_BUTTON_X - 1, PANTRY_BUTTON_Y - 1,
					PANTRY_BUTTON_X + PANTRY_BUTTON_SIZE + 1, PANTRY_BUTTON_Y + PANTRY_BUTTON_SIZE + 1, 0x55F3D076);
		}
		context.method_51427(new class_1799(class_1802.field_27023), PANTRY_BUTTON_X, PANTRY_BUTTON_Y);
	}

	/**
	 * Draws the pantry inside its own translation, lifted by 240 on the depth axis so it sits over
	 * the main panel. The list clip must be given in screen coordinates, so it adds originX and
	 * originY again.
	 */
	private void drawPantry(class_332 context, int mouseX, int mouseY) {
		int left = pantryX();
		context.method_51448().method_22903();
		context.method_51448().method_46416(left, 0, 240);
		context.method_25290(PANTRY_PANEL, 0, 0, 0, 0, PANTRY_W, PANEL_H, PANTRY_W, PANEL_H);
		context.method_27535(field_22793, class_2561.method_43470("Кладовая"), PANTRY_PAD, PANTRY_TITLE_Y, 0xC59A66);
		context.method_25290(overPantryClose(mouseX, mouseY) ? CLOSE_HOVER : CLOSE_IDLE, PANTRY_CLOSE_X, PANTRY_CLOSE_Y, 0, 0, PANTRY_CLOSE_SIZE, PANTRY_CLOSE_SIZE, PANTRY_CLOSE_SIZE, PANTRY_CLOSE_SIZE);
		var station = activeTabTitle();
		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(station, PANTRY_W - PANTRY_PAD * 2)), PANTRY_PAD, PANTRY_SUB_Y, 0x8F8176);
		context.method_25294(PANTRY_PAD, PANTRY_LIST_Y - 4, PANTRY_W - PANTRY_PAD, PANTRY_LIST_Y - 3, 0xFF4A382D);
		var empty = pantryEmptyLine();
		if (!empty.isBlank()) {
			context.method_27535(field_22793, class_2561.method_43470(empty), PANTRY_PAD, PANTRY_LIST_Y + 6, 0x8F8176);
		}

		int listLeft = originX() + left + PANTRY_PAD - 2;
		int listTop = originY();
		context.method_44379(listLeft, listTop + PANTRY_LIST_Y, listLeft + PANTRY_W - PANTRY_PAD * 2 + 2, listTop + PANTRY_LIST_BOTTOM);
		float visual = pantryVisualOffset();
		int first = (int) Math.floor(visual);
		int hovered = pantryRowAt(mouseX, mouseY);
		// Draws one more row than fits, so the row partly scrolled in at the bottom shows during
		// easing.
		for (int index = first; index <= first + PANTRY_VISIBLE; index++) {
			if (index >= 0 && index < snapshot.pantry().size()) {
				drawPantryRow(context, snapshot.pantry().get(index), Math.round(PANTRY_LIST_Y + (index - visual) * PANTRY_ROW_H), hovered == index);
			}
		}
		context.method_44380();
		drawPantryScrollbar(context, mouseX, mouseY, visual);
		context.method_51448().method_22909();
	}

	private void drawPantryRow(class_332 context, CookbookSnapshot.PantryItem item, int y, boolean hovered) {
		if (hovered) {
			context.method_25294(PANTRY_PAD - 2, y, PANTRY_W - PANTRY_PAD, y + PANTRY_ROW_H - 2, 0x33F3D076);
		}
		drawIcon(context, item.item(), PANTRY_PAD, y + 4, PANTRY_ICON);
		// 135 - 29 - 4 = 102 pixels for the name and note, stopping before the scrollbar.
		int textWidth = PANTRY_TRACK_X - PANTRY_TEXT_X - 4;
		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(pantryItemName(item), textWidth)), PANTRY_TEXT_X, y + 3, 0xE8D5B4);
		if (!item.note().isBlank()) {
			context.method_51439(field_22793, class_2561.method_43470(trimWithEllipsis(item.note(), textWidth)), PANTRY_TEXT_X, y + 13, 0xFF9A8A7A, false);
		}
	}

	/**
	 * A blank server-side name falls back to the display name of a one-item stack of the row's
	 * item.
	 */
	private String pantryItemName(CookbookSnapshot.PantryItem item) {
		if (!item.name().isBlank()) {
			return item.name();
		}
		return item.item().stack(1).method_7964().getString();
	}

	/**
	 * The track and thumb appear only when there are more than 6 items. While dragging, the thumb
	 * is clamped to the track so it can't overshoot during easing.
	 */
	private void drawPantryScrollbar(class_332 context, int mouseX, int mouseY, float visual) {
		int height = PANTRY_LIST_BOTTOM - PANTRY_LIST_Y;
		if (snapshot.pantry().size() <= PANTRY_VISIBLE) {
			return;
		}
		context.method_25290(TRACK, PANTRY_TRACK_X - 1, PANTRY_LIST_Y, 0, 0, 12, height, 12, 140);
		int thumb = pantryDragging
				? Math.max(PANTRY_LIST_Y, Math.min(PANTRY_LIST_Y + height - 26, pantryThumbY(visual)))
				: pantryThumbY(visual);
		boolean over = pantryDragging || overPantryTrack(mouseX, mouseY);
		context.method_25290(over ? THUMB_HOVER : THUMB, PANTRY_TRACK_X, thumb, 0, 0, 10, 26, 10, 26);
	}

	/**
	 * Returns the item index under the pointer, or -1 outside the text columns or past the last
	 * item. With visual offset 2.5 and y 64: 2.5 + 30/24 = 3.75, so index 3.
	 */
	private int pantryRowAt(int x, int y) {
		int left = pantryX();
		if (x < left + PANTRY_PAD - 2 || x >= left + PANTRY_TRACK_X - 2
				|| y < PANTRY_LIST_Y || y >= PANTRY_LIST_BOTTOM) {
			return -1;
		}
		int index = (int) Math.floor(pantryVisualOffset() + (y - PANTRY_LIST_Y) / (float) PANTRY_ROW_H);
		return index >= 0 && index < snapshot.pantry().size() ? index : -1;
	}

	private boolean overPantryClose(int x, int y) {
		int left = pantryX();
		return x >= left + PANTRY_CLOSE_X && x < left + PANTRY_CLOSE_X + PANTRY_CLOSE_SIZE
				&& y >= PANTRY_CLOSE_Y && y < PANTRY_CLOSE_Y + PANTRY_CLOSE_SIZE;
	}

	/**
	 * The hit area is 12 pixels wide, one wider on each side than the 10-pixel thumb, and exists
	 * only when the pantry scrolls.
	 */
	private boolean overPantryTrack(int x, int y) {
		if (snapshot.pantry().size() <= PANTRY_VISIBLE) {
			return false;
		}
		int left = pantryX();
		return x >= left + PANTRY_TRACK_X - 1 && x < left + PANTRY_TRACK_X + 11
				&& y >= PANTRY_LIST_Y && y < PANTRY_LIST_BOTTOM;
	}

	/**
	 * Maps a fractional offset onto the 144 - 26 = 118 pixels of thumb travel. With 10 items (max
	 * 4) and offset 2, the thumb is at 34 + 59 = 93. The max is at least 1, so the division never
	 * sees zero.
	 */
	private int pantryThumbY(float offset) {
		int max = Math.max(1, snapshot.pantry().size() - PANTRY_VISIBLE);
		int height = PANTRY_LIST_BOTTOM - PANTRY_LIST_Y;
		return PANTRY_LIST_Y + Math.round((height - 26) * (Math.max(0f, offset) / max));
	}

	/**
	 * The reverse of pantryThumbY. The thumb is clamped to the track and the result rounded to a
	 * whole row. The move eases from the current visual position, and nothing restarts if the row
	 * is the same.
	 */
	private void dragPantryTo(int mouseY) {
		int height = PANTRY_LIST_BOTTOM - PANTRY_LIST_Y;
		int max = Math.max(0, snapshot.pantry().size() - PANTRY_VISIBLE);
		if (max == 0) {
			return;
		}
		int thumb = Math.max(PANTRY_LIST_Y, Math.min(PANTRY_LIST_Y + height - 26, mouseY - pantryGrabOffset));
		int target = Math.round((thumb - PANTRY_LIST_Y) * max / (float) (height - 26));
		if (target == pantryOffset) {
			return;
		}
		pantryFrom = pantryVisualOffset();
		pantryOffset = target;
		pantryAnimationStarted = System.nanoTime();
	}

	/**
	 * Sends pantry(false) and clears the open, requested and drag flags. pantryOffset stays until
	 * the pantry is opened again.
	 */
	private void closePantry() {
		pantryOpen = false;
		pantryRequested = false;
		pantryDragging = false;
		CookbookNetworkClient.pantry(false);
	}

	/**
	 * Moves one row within 0..size - 6 and eases from where the view is now, so notches during an
	 * animation don't jump.
	 */
	private void scrollPantry(int direction) {
		int max = Math.max(0, snapshot.pantry().size() - PANTRY_VISIBLE);
		int target = Math.max(0, Math.min(max, pantryOffset + direction));
		if (target == pantryOffset) {
			return;
		}
		pantryFrom = pantryVisualOffset();
		pantryOffset = target;
		pantryAnimationStarted = System.nanoTime();
	}

	/**
	 * Returns a fractional row for drawing and hit tests. The ease uses smoothStep over 120 ms.
	 * When it finishes, the start time is cleared, so this getter also ends the animation.
	 */
	private float pantryVisualOffset() {
		if (pantryAnimationStarted == 0L) {
			return pantryOffset;
		}
		float progress = Math.min(1f, (System.nanoTime() - pantryAnimationStarted) / (float) SCROLL_ANIMATION_NANOS);
		if (progress >= 1f) {
			pantryAnimationStarted = 0L;
			return pantryOffset;
		}
		return pantryFrom + (pantryOffset - pantryFrom) * smoothStep(progress);
	}

	/**
	 * Drawn at the same 260,4 11×11 rectangle that overClose tests.
	 */
	private void drawClose(class_332 context, int mouseX, int mouseY) {
		context.method_25290(overClose(mouseX, mouseY) ? CLOSE_HOVER : CLOSE_IDLE, 260, 4, 0, 0, 11, 11, 11, 11);
	}

	/**
	 * Draws list rows clipped to the list area in screen coordinates. Each row's y comes from the
	 * fractional view offset, and one extra row is drawn for the row partly scrolled in. Indices
	 * with no row in the window are drawn as dark placeholders until the server sends that part of
	 * the list.
	 */
	private void drawRows(class_332 context, int mx, int my) {
		int left = originX(), top = originY();
		context.method_44379(left + LIST_X, top + LIST_Y, left + LIST_X + LIST_W, top + LIST_BOTTOM);
		float visual = visualOffset();
		int hovered = rowIndexAt(mx, my);

		int first = (int) Math.floor(visual);
		for (int r = first; r <= first + VISIBLE_ROWS; r++) {
			int ry = Math.round(LIST_Y + (r - visual) * ROW_H);
			var row = rowByIndex(r);
			if (row == null) {
				context.method_25294(LIST_X, ry, LIST_X + LIST_W, ry + ROW_H - 1, 0xFF261B16);
				context.method_25294(LIST_X, ry + ROW_H - 2, LIST_X + LIST_W, ry + ROW_H - 1, 0xFF3A2B22);
				context.method_25294(LIST_X + 2, ry + 2, LIST_X + 18, ry + ROW_H - 4, 0xFF1F1611);
				continue;
			}
			drawRecipeRow(context, row, ry, hovered == r);
		}
		context.method_44380();
	}

	private void drawRecipeRow(class_332 context, CookbookSnapshot.Row row, int ry, boolean hoverHighlight) {
		String selected = snapshot.detail() == null ? "" : snapshot.detail().id();
		boolean current = !row.id().isBlank() && row.id().equals(selected);
		// The locked background wins over the selected one, so a selected locked row is marked
		// only by the gold underline below.
		var background = !row.learned() ? ROW_LOCKED : current ? ROW_SELECTED : ROW_IDLE;
		context.method_25290(background, LIST_X, ry, 0, 0, LIST_W, ROW_H, LIST_W, ROW_H);
		if (!row.learned() && current) {
			context.method_25294(LIST_X, ry + ROW_H - 2, LIST_X + LIST_W, ry + ROW_H - 1, TAB_GOLD);
		}

		if (hoverHighlight && !current && !row.id().isBlank()) {
			context.method_25294(LIST_X, ry, LIST_X + LIST_W, ry + ROW_H, 0x222D211B);
		}

		if (row.name().isBlank()) {
			context.method_25290(UNKNOWN, LIST_X + 2, ry + 2, 0, 0, 16, 16, 16, 16);
			context.method_27535(field_22793, class_2561.method_43470("Неизвестно"), LIST_X + 24, ry + 6, 0x675B52);
			return;
		}
		drawRecipeIcon(context, row, LIST_X + 2, ry + 2);
		// Names are 9 pixels narrower when the favourite mark has to fit at the row's right end.
		int textWidth = row.favorite() ? 81 : 90;
		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(row.name(), textWidth)), LIST_X + 24, ry + 6, row.learned() ? 0xE8D5B4 : 0x8B7A69);
		if (row.favorite()) {
			drawFavorite(context, LIST_X + LIST_W - 10, ry + 6, true);
		}
	}

	/**
	 * Records renderedThumbY so a click next frame starts from the thumb as drawn. While dragging,
	 * the dragged position is used instead of the lagging view.
	 */
	private void drawScrollbar(class_332 context, int mouseX, int mouseY) {
		if (snapshot.tabTotal() <= VISIBLE_ROWS) {
			return;
		}

		context.method_25290(TRACK, TRACK_X - 1, TRACK_Y, 0, 0, 12, TRACK_H, 12, 140);
		renderedThumbY = draggingScrollbar && draggedThumbY >= 0 ? draggedThumbY : thumbY(visualOffset());
		boolean hover = draggingScrollbar || overTrack(mouseX, mouseY);
		context.method_25290(hover ? THUMB_HOVER : THUMB, TRACK_X, renderedThumbY, 0, 0, 10, 26, 10, 26);
	}

	/**
	 * Draws the selected recipe's name, favourite toggle and one of three bodies: a locked notice,
	 * the step guide, or the ingredient rows. The heading changes to match, and uses a separate
	 * wording for ids starting with "alcohol:".
	 */
	private void drawDetail(class_332 context) {
		var detail = snapshot.detail();
		boolean brewing = detail != null && detail.id() != null && detail.id().startsWith("alcohol:");
		context.method_27535(field_22793, class_2561.method_43470(guideOpen ? "Порядок действий" : brewing ? "Всего на все этапы" : "Ингредиенты"), DETAIL_X, INGREDIENT_TITLE_Y, 0xC59A66);
		if (detail == null) {
			context.method_27535(field_22793, class_2561.method_43470("Рецепт не выбран"), DETAIL_X, SUBHEADER_Y, 0x8F8176);
			for (int row = 0; row < INGREDIENT_ROWS; row++) {
				drawEmptyIngredientRow(context, INGREDIENT_Y + row * INGREDIENT_ROW_H);
			}
			return;
		}

		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(detail.name(), 106)), DETAIL_X, SUBHEADER_Y, detail.learned() ? 0xE8D5B4 : 0xB79E80);
		if (detail.learned()) {
			drawFavorite(context, FAVORITE_X, FAVORITE_Y, detail.favorite());
		}
		// A locked recipe with no ingredient list shows only the centred notice.
		if (!detail.learned() && detail.ingredients().isEmpty()) {
			drawLockedDetail(context);
			return;
		}
		if (guideOpen && !detail.steps().isEmpty()) {
			drawGuide(context);
			return;
		}
		int total = detail.ingredients().size();
		// Four rows are shown, starting at ingredientOffset. update and the wheel keep that offset
		// at most size - 4.
		int count = Math.min(INGREDIENT_ROWS, total);
		/* У блюд с шагами пустые строки-заглушки не рисуются. */
		for (int row = count; detail.steps().isEmpty() && row < INGREDIENT_ROWS; row++) {
			// The placeholders fill the four rows only for recipes without steps.
			drawEmptyIngredientRow(context, INGREDIENT_Y + row * INGREDIENT_ROW_H);
		}
		for (int row = 0; row < count; row++) {
			drawIngredientRow(context, detail.ingredients().get(row + ingredientOffset),
					INGREDIENT_Y + row * INGREDIENT_ROW_H);
		}
		if (total > count) {
			// With offset 2, four rows and seven ingredients, the counter reads items 3 to 6 of 7.
			context.method_51439(field_22793, class_2561.method_43470("↕ " + (ingredientOffset + 1) + "–"
					+ (ingredientOffset + count) + " из " + total), DETAIL_X + 2, INGREDIENT_MORE_Y, 0xFF8F8176, false);
		}
	}

	/**
	 * Wraps the notice to DETAIL_W - 8 pixels and centres it vertically in the 96-pixel ingredient
	 * area, using 9 pixels per line.
	 */
	private void drawLockedDetail(class_332 context) {
		for (int row = 0; row < INGREDIENT_ROWS; row++) {
			drawEmptyIngredientRow(context, INGREDIENT_Y + row * INGREDIENT_ROW_H);
		}
		List<class_5481> message = field_22793.method_1728(class_2561.method_43470("Рецепт вам неизвестен"), DETAIL_W - 8);
		int height = INGREDIENT_ROWS * INGREDIENT_ROW_H;
		int top = INGREDIENT_Y + (height - message.size() * 9) / 2;
		for (int i = 0; i < message.size(); i++) {
			var line = message.get(i);
			context.method_51430(field_22793, line, DETAIL_X + (DETAIL_W - field_22793.method_30880(line)) / 2, top + i * 9, 0xFF9A8672, true);
		}
	}

	/**
	 * A missing or blank name marks an ingredient the player hasn't discovered. It is then drawn
	 * and described without naming it.
	 */
	private static boolean isUnknown(CookbookSnapshot.Ingredient ingredient) {
		return ingredient.name() == null || ingredient.name().isBlank();
	}

	/**
	 * The row turns red on its left edge, bottom line and text colours when have < need. Flexible
	 * ingredients get a framed icon. The name is trimmed to the space left of the right-aligned
	 * have/need count: 88 pixels minus the count's width.
	 */
	private void drawIngredientRow(class_332 context, CookbookSnapshot.Ingredient ingredient, int y) {
		if (isUnknown(ingredient)) {
			drawUnknownIngredientRow(context, ingredient, y);
			return;
		}
		boolean enough = ingredient.have() >= ingredient.need();
		int iconX = DETAIL_X + INGREDIENT_PAD;
		int iconY = y + 3;
		int textY = y + 8;

		context.method_25294(DETAIL_X, y, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H, 0xFF2E211B);
		context.method_25294(DETAIL_X, y + INGREDIENT_ROW_H - 1, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H,
				enough ? 0xFF4A382D : 0xFF6B3C35);
		if (!enough) {
			context.method_25294(DETAIL_X, y, DETAIL_X + 2, y + INGREDIENT_ROW_H, 0xFFB26658);
		}
		if (ingredient.flexible()) {
			context.method_25294(iconX - 2, iconY - 2, iconX + INGREDIENT_ICON + 2, iconY + INGREDIENT_ICON + 2, 0xFFB98A4C);
			context.method_25294(iconX - 1, iconY - 1, iconX + INGREDIENT_ICON + 1, iconY + INGREDIENT_ICON + 1, 0xFF2E211B);
		}
		drawIcon(context, ingredient.icon(), iconX, iconY, INGREDIENT_ICON);

		String amount = ingredient.have() + "/" + ingredient.need();
		int amountWidth = field_22793.method_1727(amount);
		int labelWidth = DETAIL_W - INGREDIENT_PAD - INGREDIENT_ICON - INGREDIENT_PAD - 2 - amountWidth - 6;
		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(ingredient.name(), labelWidth)), DETAIL_X + INGREDIENT_TEXT_X, textY, enough ? 0xD8C6A8 : 0xD77E6A);
		context.method_27535(field_22793, class_2561.method_43470(amount), DETAIL_X + DETAIL_W - amountWidth - 3, textY, enough ? 0x82926F : 0xB26658);
	}

	/**
	 * Shows a question mark in an empty box and only the needed count, since what the ingredient
	 * is stays hidden.
	 */
	private void drawUnknownIngredientRow(class_332 context, CookbookSnapshot.Ingredient ingredient, int y) {
		int iconX = DETAIL_X + INGREDIENT_PAD;
		int iconY = y + 3;
		int textY = y + 8;

		context.method_25294(DETAIL_X, y, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H, 0xFF2E211B);
		context.method_25294(DETAIL_X, y + INGREDIENT_ROW_H - 1, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H, 0xFF4A382D);

		context.method_25294(iconX - 1, iconY - 1, iconX + INGREDIENT_ICON + 1, iconY + INGREDIENT_ICON + 1, 0xFF473529);
		context.method_25294(iconX, iconY, iconX + INGREDIENT_ICON, iconY + INGREDIENT_ICON, 0xFF2A1F19);
		String mark = "?";
		context.method_27535(field_22793, class_2561.method_43470(mark), iconX + (INGREDIENT_ICON - field_22793.method_1727(mark)) / 2, iconY + 5, 0xFFC9A96A);

		String amount = "x" + ingredient.need();
		int amountWidth = field_22793.method_1727(amount);
		int labelWidth = DETAIL_W - INGREDIENT_PAD - INGREDIENT_ICON - INGREDIENT_PAD - 2 - amountWidth - 6;
		context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis("Неизвестный продукт", labelWidth)), DETAIL_X + INGREDIENT_TEXT_X, textY, 0xFF9A8672);
		context.method_27535(field_22793, class_2561.method_43470(amount), DETAIL_X + DETAIL_W - amountWidth - 3, textY, 0xFFB59B6C);
	}

	/**
	 * A blank row with an empty slot, used to pad the ingredient area to four rows.
	 */
	private void drawEmptyIngredientRow(class_332 context, int y) {
		int iconX = DETAIL_X + INGREDIENT_PAD;
		int iconY = y + 3;

		context.method_25294(DETAIL_X, y, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H, 0xFF261B16);
		context.method_25294(DETAIL_X, y + INGREDIENT_ROW_H - 1, DETAIL_X + DETAIL_W, y + INGREDIENT_ROW_H, 0xFF3A2B22);
		drawEmptySlot(context, iconX, iconY, INGREDIENT_ICON);
	}

	/**
	 * The slot has a darker top-left and lighter bottom-right edge, so it looks sunken.
	 */
	private void drawEmptySlot(class_332 context, int x, int y, int size) {
		context.method_25294(x, y, x + size, y + size, 0xFF1F1611);
		context.method_25294(x, y, x + size, y + 1, 0xFF171009);
		context.method_25294(x, y, x + 1, y + size, 0xFF171009);
		context.method_25294(x, y + size - 1, x + size, y + size, 0xFF3A2B22);
		context.method_25294(x + size - 1, y, x + size, y + size, 0xFF3A2B22);
	}

	/**
	 * Search text is local, and the server is told of each change. It is drawn only while no
	 * recipe is selected.
	 */
	private String search = "";
	private boolean searchFocused;
	private static final int SEARCH_H = 14;
	/**
	 * Applied by setSearch after control characters are stripped.
	 */
	private static final int SEARCH_LIMIT = 40;

	/**
	 * Draws at y 154, just below the list. The bottom border turns gold while focused. Placeholder
	 * text shows only when empty and unfocused. The caret blinks on a 500 ms cycle.
	 */
	private void drawSearch(class_332 context, int mouseX, int mouseY) {
		boolean hover = overSearch(mouseX, mouseY);
		int y = LIST_BOTTOM + 4;
		int x = FOOTER_X;
		int right = x + FOOTER_W;
		context.method_25294(x, y, right, y + SEARCH_H, 0xFF1F1611);
		context.method_25294(x, y, right, y + 1, 0xFF171009);
		context.method_25294(x, y, x + 1, y + SEARCH_H, 0xFF171009);
		context.method_25294(x, y + SEARCH_H - 1, right, y + SEARCH_H,
				searchFocused ? TAB_FRAME : 0xFF3A2B22);
		context.method_25294(right - 1, y, right, y + SEARCH_H, 0xFF3A2B22);
		int tx = x + 5, ty = y + 3;
		if (search.isEmpty() && !searchFocused) {
			context.method_51439(field_22793, class_2561.method_43470("Поиск по названию"), tx, ty, 0xFF6B5B4A, false);
		} else {
			context.method_51439(field_22793, class_2561.method_43470(search), tx, ty, 0xFFD8C4A4, false);
			if (searchFocused && System.currentTimeMillis() / 500 % 2 == 0) {
				int cx = tx + field_22793.method_1727(search) + 1;
				context.method_25294(cx, ty - 1, cx + 1, ty + 9, 0xFFD8C4A4);
			}
		}
		if (hover && !searchFocused) {
			context.method_25294(x + 1, y + 1, right - 1, y + 2, 0x22FFFFFF);
		}
	}

	/**
	 * Must match drawSearch's rectangle: x 13 to 269, y 154 to 168.
	 */
	private boolean overSearch(int x, int y) {
		int top = LIST_BOTTOM + 4;
		return x >= FOOTER_X && x < FOOTER_X + FOOTER_W && y >= top && y < top + SEARCH_H;
	}

	/** Шаги рецепта, пронумерованные и разбитые на строки, с пустой строкой после каждого. */
	private List<class_5481> guideLines() {
		var lines = new ArrayList<class_5481>();
		if (snapshot.detail() == null) {
			return lines;
		}

		int number = 1;
		for (String step : snapshot.detail().steps()) {
			class_2561 paragraph = class_2561.method_43473()
					.method_10852(class_2561.method_43470(number++ + ". ")
					.method_27694(style -> style.method_36139(0x873D2D).method_10982(true)))
					.method_10852(class_2561.method_43470(step));
			// Each step is prefixed with its styled number and wrapped to DETAIL_W - 19 = 101
			// pixels. The list is rebuilt on every call, so draws and wheel clamps always see the
			// current steps.
			lines.addAll(field_22793.method_1728(paragraph, DETAIL_W - 19));
			lines.add(class_2561.method_43473().method_30937());
		}
		return lines;
	}

	/**
	 * When the recipe has steps the button is at 148, giving (148 - 4 - 49) / 10 = 9 lines. The
	 * result is at least 1.
	 */
	private int guideVisibleLines() {
		return Math.max(1, (actionButtonY() - 4 - GUIDE_Y) / 10);
	}

	/**
	 * Draws the guide as a sheet of paper with a shadow, layered borders, a ribbon and a folded
	 * corner, between y 40 and 4 pixels above the action button.
	 */
	private void drawGuidePaper(class_332 context) {
		int left = DETAIL_X, top = INGREDIENT_Y;
		int right = left + DETAIL_W, bottom = actionButtonY() - 4;

		context.method_25294(left + 3, top + 3, right + 1, bottom + 2, 0xFF231B16);
		context.method_25294(left + 2, top, right - 2, bottom, 0xFFAF8854);
		context.method_25294(left, top + 2, right, bottom - 2, 0xFFAF8854);
		context.method_25294(left + 1, top + 1, right - 1, bottom - 1, 0xFFCFB17C);
		context.method_25294(left + 2, top + 2, right - 2, bottom - 2, 0xFFE0CCA3);

		context.method_25294(left, top + 18, left + 1, top + 22, 0xFF382A25);
		context.method_25294(left + 1, top + 19, left + 2, top + 21, 0xFFAF8854);
		context.method_25294(right - 1, top + 38, right, top + 42, 0xFF382A25);

		context.method_25294(left + 19, top + 1, left + 28, top + 2, 0xFFE0CCA3);
		context.method_25294(left + 44, bottom - 2, left + 53, bottom - 1, 0xFFE0CCA3);
		context.method_25294(left + 3, top + 7, left + 4, bottom - 8, 0xFFC39971);

		int center = (left + right) / 2;
		context.method_25294(left + 8, top + 3, center - 4, top + 4, 0xFFB38A57);
		context.method_25294(center + 5, top + 3, right - 9, top + 4, 0xFFB38A57);
		context.method_25294(center - 1, top + 2, center + 2, top + 5, 0xFF873D2D);
		context.method_25294(center - 2, top + 3, center + 3, top + 4, 0xFF873D2D);
		context.method_25294(left + 8, bottom - 5, left + 26, bottom - 4, 0xFFB38A57);
		context.method_25294(left + 8, bottom - 7, left + 9, bottom - 4, 0xFF873D2D);

		// Builds the folded bottom-right corner from seven rows, each shorter than the last, with
		// a lighter line inside.
		for (int step = 0; step < 7; step++) {
			int y = bottom - 8 + step;
			context.method_25294(right - 8 + step, y, right - 1, y + 1, 0xFF9C7548);
			if (step < 6) {
				context.method_25294(right - 7 + step, y, right - 1, y + 1, 0xFFF0DDB7);
			}
		}
	}

	private void drawGuide(class_332 context) {
		drawGuidePaper(context);
		List<class_5481> lines = guideLines();
		int visible = guideVisibleLines();
		// guideScroll is clamped again here, so a shorter guide from a new snapshot can't leave it
		// past the end.
		guideScroll = Math.max(0, Math.min(guideScroll, Math.max(0, lines.size() - visible)));
		for (int row = 0; row < visible && row + guideScroll < lines.size(); row++) {
			context.method_51430(field_22793, lines.get(row + guideScroll),
					DETAIL_X + 6, INGREDIENT_Y + 9 + row * 10, 0xFF302319, false);
		}
		if (lines.size() > visible) {
			int trackHeight = visible * 10, thumbHeight = Math.min(20, trackHeight);
			int trackX = DETAIL_X + DETAIL_W - 5;
			context.method_25294(trackX, INGREDIENT_Y + 9, trackX + 1, INGREDIENT_Y + 9 + trackHeight, 0xFFC3A372);
			// The 20-pixel thumb moves along visible × 10 pixels. With 9 visible lines, 20 lines
			// and a scroll of 11, it ends at the bottom of the track.
			int thumb = INGREDIENT_Y + 9 + (trackHeight - thumbHeight) * guideScroll
					/ Math.max(1, lines.size() - visible);
			context.method_25294(trackX - 1, thumb, trackX + 2, thumb + thumbHeight, 0xFF735033);
			context.method_25294(trackX, thumb + 1, trackX + 1, thumb + thumbHeight - 1, 0xFFAC7C48);
		}
	}

	/**
	 * Without a recipe the footer is the search box. A recipe with steps gets two hint lines
	 * (barrel time and portions, or station and a hint) and the guide toggle at actionButtonY. Any
	 * other recipe shows its station line, then either the cook button or up to two wrapped lines
	 * of its blocker text.
	 */
	private void drawFooter(class_332 context, int mouseX, int mouseY) {
		var detail = snapshot.detail();
		if (detail == null) {
			drawSearch(context, mouseX, mouseY);
			return;
		}
		if (!detail.steps().isEmpty()) {
			if (detail.barrelSeconds() > 0) {
				context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(detail.timeLine(), 139)), FOOTER_X, FOOTER_HINT_Y - 2, 0xC59A66);
				context.method_51439(field_22793, class_2561.method_43470(detail.portionsLine()), FOOTER_X, FOOTER_HINT_Y + 9, 0xFFC59A66, false);
			} else {
				context.method_27535(field_22793, class_2561.method_43470(trimWithEllipsis(detail.stationLine(), 139)), FOOTER_X, FOOTER_HINT_Y - 2, 0xC59A66);
				context.method_51439(field_22793, class_2561.method_43470(guideOpen ? "Листайте колёсиком" : "Готовим на станциях"), FOOTER_X, FOOTER_HINT_Y + 9, 0xFF9A8A7A, false);
			}
			int buttonY = actionButtonY();
			context.method_25290(overCook(mouseX, mouseY) ? COOK_HOVER : COOK_IDLE, COOK_X, buttonY, 0, 0, COOK_W, COOK_H, COOK_W, COOK_H);
			String label = guideOpen ? "Состав" : "Шаги";
			context.method_27535(field_22793, class_2561.method_43470(label), COOK_X + (COOK_W - field_22793.method_1727(label)) / 2, buttonY + 5, 0xF4DDAE);
			return;
		}
		String facts = detail.stationLine();
		if (!facts.isBlank()) {
			context.method_27535(field_22793, class_2561.method_43470(facts), FOOTER_X, FOOTER_STATION_Y, 0xC59A66);
		}
		if (detail.canCook()) {
			context.method_25290(overCook(mouseX, mouseY) ? COOK_HOVER : COOK_IDLE, COOK_X, COOK_Y, 0, 0, COOK_W, COOK_H, COOK_W, COOK_H);
			String label = "Приготовить";
			context.method_27535(field_22793, class_2561.method_43470(label), COOK_X + (COOK_W - field_22793.method_1727(label)) / 2, COOK_Y + 5, 0xF4DDAE);
			return;
		}
		if (detail.blocker().isBlank()) {
			return;
		}
		List<class_5481> hint = field_22793.method_1728(class_2561.method_43470(detail.blocker()), FOOTER_W);
		// A two-line hint is lifted 3 pixels, so its second line still fits above the panel
		// bottom.
		int hintY = FOOTER_HINT_Y - (hint.size() >= FOOTER_HINT_LINES ? FOOTER_HINT_TWO_LINE_LIFT : 0);
		for (int i = 0; i < hint.size() && i < FOOTER_HINT_LINES; i++) {
			context.method_51430(field_22793, hint.get(i), FOOTER_X, hintY + i * FOOTER_HINT_LINE_H, 0xFF9A8A7A, true);
		}
	}

	/**
	 * Only one tooltip is drawn, chosen in the same order as click priority. Hits are tested in
	 * panel coordinates and the tooltip is placed in screen coordinates. Inside an open pantry,
	 * any spot that is not an item row shows no tooltip, so nothing from underneath shows through.
	 */
	private void drawTooltip(class_332 context, int mouseX, int mouseY, int screenMouseX, int screenMouseY) {
		int folder = folderAt(mouseX, mouseY);
		if (folder >= 0) {
			drawCustomTooltip(context, folder == 0 ? "Кухня" : "Алковарение", "", screenMouseX, screenMouseY);
			return;
		}

		int tab = tabAt(mouseX, mouseY);
		if (tab >= 0) {
			var station = stationTabs().get(tab);
			drawCustomTooltip(context, station.id().equals("alcohol") ? "Все рецепты" : station.title(), "", screenMouseX, screenMouseY);
			return;
		}
		if (overClose(mouseX, mouseY)) {
			drawCustomTooltip(context, "Закрыть", "", screenMouseX, screenMouseY);
			return;
		}
		if (pantryOpen) {
			int row = pantryRowAt(mouseX, mouseY);
			if (row >= 0) {
				var product = snapshot.pantry().get(row);
				drawCustomTooltip(context, pantryItemName(product), product.tooltip(), screenMouseX, screenMouseY);
				return;
			}
			if (overPantry(mouseX, mouseY)) {
				return;
			}
		}
		if (overPantryButton(mouseX, mouseY)) {
			drawCustomTooltip(context, "Кладовая станции", "Что здесь вообще в ходу: продукты этой вкладки. Рецептов не выдаёт.", screenMouseX, screenMouseY);
			return;
		}

		var detail = snapshot.detail();
		if (detail != null && detail.learned() && overFavorite(mouseX, mouseY)) {
			drawCustomTooltip(context, detail.favorite() ? "Убрать из любимых" : "Записать в любимые", "", screenMouseX, screenMouseY);
			return;
		}
		var recipe = rowByIndex(rowIndexAt(mouseX, mouseY));
		if (recipe != null) {
			drawCustomTooltip(context, recipe.name().isBlank() ? "Неизвестный рецепт" : recipe.name(), recipe.learned() ? recipe.description() : "Рецепт вам неизвестен", screenMouseX, screenMouseY);
			return;
		}
		if (detail == null) {
			return;
		}

		// Checks the four visible ingredient rows while the guide is closed. Index i is shifted by
		// ingredientOffset so the tooltip matches what is drawn.
		for (int i = 0; !guideOpen && i < detail.ingredients().size() && i < INGREDIENT_ROWS; i++) {
			int y = INGREDIENT_Y + i * INGREDIENT_ROW_H;
			if (mouseX < DETAIL_X || mouseX >= DETAIL_X + DETAIL_W || mouseY < y || mouseY >= y + INGREDIENT_ROW_H) {
				continue;
			}

			var ingredient = detail.ingredients().get(i + ingredientOffset);
			if (isUnknown(ingredient)) {
				drawCustomTooltip(context, "Неизвестный продукт", "Нужно " + ingredient.need() + " шт. Что именно — выяснится, когда приготовите блюдо.", screenMouseX, screenMouseY);
				return;
			}
			String body = "Есть: " + ingredient.have() + " из " + ingredient.need();
			if (!ingredient.options().isBlank()) {
				body += ". Подойдёт: " + ingredient.options();
			}
			drawCustomTooltip(context, ingredient.name(), body, screenMouseX, screenMouseY);
			return;
		}
		// Blocker text also appears as a tooltip over the footer. Its title is the station line,
		// or the recipe name when that line is blank.
		if (overFooter(mouseX, mouseY) && !detail.blocker().isBlank()) {
			String facts = detail.stationLine();
			drawCustomTooltip(context, facts.isBlank() ? detail.name() : facts, detail.blocker(), screenMouseX, screenMouseY);
		}
	}

	private void drawCustomTooltip(class_332 context, String title, String body, int mouseX, int mouseY) {
		DaldelinTooltip.render(context, field_22793, title, body, mouseX, mouseY);
	}

	/**
	 * Treats null as empty. Text too wide for maxWidth keeps the prefix that fits in maxWidth
	 * minus the ellipsis width, then gets "..." added.
	 */
	private String trimWithEllipsis(String value, int maxWidth) {
		String safe = value == null ? "" : value;
		if (field_22793.method_1727(safe) <= maxWidth) {
			return safe;
		}
		String ellipsis = "...";
		int available = Math.max(0, maxWidth - field_22793.method_1727(ellipsis));
		return field_22793.method_27523(safe, available) + ellipsis;
	}

	/**
	 * An 8×8 plus-shaped mark. When active it is orange with a lighter centre, otherwise grey.
	 */
	private static void drawFavorite(class_332 context, int x, int y, boolean active) {
		int base = active ? 0xFFD39A58 : 0xFF5F5147;
		context.method_25294(x + 3, y, x + 5, y + 8, base);
		context.method_25294(x, y + 3, x + 8, y + 5, base);
		context.method_25294(x + 2, y + 2, x + 6, y + 6, base);
		if (active) {
			context.method_25294(x + 3, y + 2, x + 5, y + 4, 0xFFF0C47F);
		}
	}

	/**
	 * Icons are chosen in order: a drink character texture when BrewingDrinkCharacter returns a
	 * positive number, then a BrewingDrinkAppearance sprite, then the row's item icon. Both
	 * textures are 32-pixel sources drawn at 16.
	 */
	private static void drawRecipeIcon(class_332 context, CookbookSnapshot.Row row, int x, int y) {
		int character = BrewingDrinkCharacter.recipe(row.id());
		if (character > 0) {
			context.method_25293(texture("alcohol/character/" + character + ".png"), x, y,
					16, 16, 0, 0, 32, 32, 32, 32);
			return;
		}
		var sprite = BrewingDrinkAppearance.sprite(row.id());
		if (sprite != null) {
			context.method_25293(texture("alcohol/" + sprite + ".png"), x, y,
					16, 16, 0, 0, 32, 32, 32, 32);
			return;
		}
		drawIcon(context, row.icon(), x, y, 16);
	}

	/**
	 * A colour of 0 or more means a drink, drawn as a tinted cup. Otherwise the item stack is
	 * drawn, scaled when the size is not 16: an 18-pixel slot uses 1.125.
	 */
	private static void drawIcon(class_332 context, CookbookSnapshot.ItemView icon, int x, int y, int size) {
		if (icon.color() >= 0) {
			drawDrinkIcon(context, x, y, size, icon.color());
			return;
		}
		if (size == 16) {
			context.method_51427(icon.stack(1), x, y);
			return;
		}

		context.method_51448().method_22903();
		context.method_51448().method_46416(x, y, 0);
		context.method_51448().method_22905(size / 16f, size / 16f, 1f);
		context.method_51427(icon.stack(1), 0, 0);
		context.method_51448().method_22909();
	}

	private static void drawDrinkIcon(class_332 context, int x, int y, int size, int rgb) {
		context.method_25293(DRINK_CLAY_CUP, x, y, size, size, 0, 0, CUP_TEX, CUP_TEX, CUP_TEX, CUP_TEX);
		// The RGB is split into channels for the tint. 0xFF8000 gives (1, about 0.5, 0), and only
		// the liquid mask is tinted.
		context.method_51422((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
		context.method_25293(DRINK_CLAY_CUP_LIQUID_MASK, x, y, size, size, 0, 0, CUP_TEX, CUP_TEX, CUP_TEX, CUP_TEX);
		context.method_51422(1f, 1f, 1f, 1f);
	}

	/**
	 * Returns the active tab's title, or "" when its id is missing from the tab list.
	 */
	private String activeTabTitle() {
		for (var tab : snapshot.tabs()) {
			if (tab.id().equals(snapshot.activeTab())) {
				return tab.title();
			}
		}
		return "";
	}

	/**
	 * Maps two alcohol ids onto the textures of their kitchen counterparts, then caches the result
	 * for each id. Misses are cached too, so each id is looked up once per screen. An id that
	 * can't form a valid identifier, or whose texture the resource lookup doesn't report, gets the
	 * 16-pixel UNKNOWN icon.
	 */
	private TabIcon tabIcon(String tabId) {
		tabId = switch (tabId) {
			case "alcohol" -> "all";
			case "alcohol_pot" -> "pot";
			default -> tabId;
		};

		return tabIcons.computeIfAbsent(tabId, id -> {
			class_2960 candidate;
			try {
				candidate = texture("category_" + id + ".png");
			} catch (RuntimeException invalidId) {
				return new TabIcon(UNKNOWN, 16);
			}
			return class_310.method_1551().method_1478().method_14486(candidate).isPresent()
					? new TabIcon(candidate, TAB_ICON_SRC)
					: new TabIcon(UNKNOWN, 16);
		});
	}

	/**
	 * Eases in and out: 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1.
	 */
	private static float smoothStep(float value) {
		return value * value * (3f - 2f * value);
	}

	/**
	 * Returns an index into the whole list, not the window: visual 3.5 and y 55 give 3.5 + 1.25 =
	 * 4.75, so 4. It can pass the end; rowByIndex returns null for that.
	 */
	private int rowIndexAt(int x, int y) {
		if (x < LIST_X || x >= LIST_X + LIST_W || y < LIST_Y || y >= LIST_BOTTOM) {
			return -1;
		}

		return (int) Math.floor(visualOffset() + (y - LIST_Y) / (float) ROW_H);
	}

	/**
	 * Turns a whole-list index into a position in the snapshot's window. It returns null outside
	 * the window and for rows with a blank id.
	 */
	private CookbookSnapshot.Row rowByIndex(int index) {
		int inWindow = index - snapshot.windowStart();
		if (inWindow < 0 || inWindow >= snapshot.rows().size()) {
			return null;
		}
		var row = snapshot.rows().get(inWindow);
		return row.id().isBlank() ? null : row;
	}

	/**
	 * The vertical band is the active tab's full height, 182 to 221, for every tab. Where tabs
	 * overlap, the leftmost match wins.
	 */
	private int tabAt(int x, int y) {
		if (y < PANEL_H || y >= tabBottom(true)) {
			return -1;
		}

		int pitch = tabPitch();
		int left = tabsLeft();
		for (int i = 0; i < stationTabs().size(); i++) {
			int tx = left + i * pitch;
			if (x >= tx && x < tx + TAB_W) {
				return i;
			}
		}

		return -1;
	}

	private static boolean overClose(int x, int y) {
		return x >= 260 && x < 260 + 11
				&& y >= 4 && y < 4 + 11;
	}

	/**
	 * The hit area is 12×12, one pixel larger on each side than the 8×8 mark plus a margin, so the
	 * small icon is easier to click.
	 */
	private static boolean overFavorite(int x, int y) {
		return x >= FAVORITE_X - 2 && x < FAVORITE_X + 10 && y >= FAVORITE_Y - 2 && y < FAVORITE_Y + 10;
	}

	private static boolean overTrack(int x, int y) {
		return x >= TRACK_X && x < TRACK_X + 10 && y >= TRACK_Y && y < TRACK_Y + TRACK_H;
	}

	/**
	 * Moves the button from 158 up to 148 for recipes with steps. The guide's height and the wheel
	 * region depend on this value.
	 */
	private int actionButtonY() {
		var detail = snapshot.detail();
		/* Кнопка «Шаги» стоит выше кнопки «Приготовить». */
		return detail != null && !detail.steps().isEmpty() ? FOOTER_DIVIDER_Y - 2 : COOK_Y;
	}

	private boolean overCook(int x, int y) {
		int top = actionButtonY();
		return x >= COOK_X && x < COOK_X + COOK_W && y >= top && y < top + COOK_H;
	}

	/**
	 * Spans the footer from the list's bottom (150) down to 176 and across the full footer width.
	 */
	private static boolean overFooter(int x, int y) {
		return x >= FOOTER_X && x < FOOTER_X + FOOTER_W && y >= FOOTER_DIVIDER_Y && y <= PANEL_H - 6;
	}

	/**
	 * Only the newest target is kept. It is sent at once if 45 ms have passed since the last send;
	 * otherwise method_25393 or a release handler sends it later.
	 */
	private void queueOffsetRequest(int targetOffset) {
		queuedOffset = targetOffset;
		if (System.nanoTime() - lastOffsetRequest >= SCROLL_REQUEST_NANOS) {
			flushOffsetRequest();
		}
	}

	/**
	 * Sends the queued offset, clears the queue and records the time for the 45 ms gap.
	 */
	private void flushOffsetRequest() {
		if (queuedOffset < 0) {
			return;
		}

		CookbookNetworkClient.offsetTo(queuedOffset);
		queuedOffset = -1;
		lastOffsetRequest = System.nanoTime();
	}

	/**
	 * Ends every list and scrollbar interaction, drops any queued request, and moves the target
	 * back to the server's offset. viewPx is left alone, so the next clamp or update settles the
	 * view.
	 */
	private void cancelScrollbarDrag() {
		draggingScrollbar = false;
		draggingList = false;
		pressedRow = null;
		draggedThumbY = -1;
		renderedThumbY = -1;
		queuedOffset = -1;
		requestedOffset = snapshot.offset();
		desiredOffset = snapshot.offset();
		wantedPx = desiredOffset * ROW_H;
	}

	/**
	 * Clamps the thumb to the track and turns its position into pixels. With 30 recipes (max
	 * offset 24) and the thumb at 77: (77 - 30) / 94 = 0.5, so 12 rows or 240 pixels.
	 */
	private void dragScrollbarTo(int mouseY) {
		int minY = TRACK_Y;
		int maxY = TRACK_Y + TRACK_H - 26;
		draggedThumbY = Math.max(minY, Math.min(maxY, mouseY - scrollbarGrabOffset));

		int maxOffset = Math.max(0, snapshot.tabTotal() - VISIBLE_ROWS);
		float f = (draggedThumbY - TRACK_Y) / (float) (TRACK_H - 26);
		scrollToPx(f * maxOffset * ROW_H);
	}

	/**
	 * The max is at least 1, so a list without scrolling puts the thumb at the top.
	 */
	private int thumbY(float offset) {
		int max = Math.max(1, snapshot.tabTotal() - VISIBLE_ROWS);
		return TRACK_Y + Math.round((TRACK_H - 26) * (Math.max(0, offset) / max));
	}

	/**
	 * A fractional first-row index. Row drawing and hit tests read it, so both follow any view
	 * clamping.
	 */
	private float visualOffset() {
		return viewPx / ROW_H;
	}

	/**
	 * Clamps to 0..maxOffset × 20 and takes the whole row below as desiredOffset. A request is
	 * queued only when that row changes, so small wheel or drag moves inside a row send nothing.
	 */
	private void scrollToPx(float px) {
		int maxOffset = Math.max(0, snapshot.tabTotal() - VISIBLE_ROWS);
		wantedPx = Math.max(0, Math.min(maxOffset * ROW_H, px));
		desiredOffset = Math.min(maxOffset, (int) (wantedPx / ROW_H));
		if (desiredOffset != requestedOffset) {
			requestedOffset = desiredOffset;
			queueOffsetRequest(desiredOffset);
		}
		applyWindow();
	}

	/* wantedPx — куда просит прокрутить пользователь; viewPx — то, что показано,
	   ограниченное строками, которые уже пришли в окне снапшота. */
	private void applyWindow() {
		int maxOffset = Math.max(0, snapshot.tabTotal() - VISIBLE_ROWS);
		int windowStart = snapshot.windowStart();
		int windowEnd = windowStart + snapshot.rows().size();
		// The view may only show rows the window holds. With window start 10, 20 rows and 50 total
		// (max 44), viewPx stays between 200 and 480. upper is never below lower, even when the
		// window is shorter than 6 rows.
		int lower = Math.min(windowStart, maxOffset), upper = Math.max(lower, Math.min(maxOffset, windowEnd - VISIBLE_ROWS));
		viewPx = Math.max(lower * (float) ROW_H, Math.min(upper * (float) ROW_H, wantedPx));
	}

	/**
	 * Builds a cookbook GUI texture identifier in the mod's namespace. The relative path goes
	 * under textures/gui/cookbook/.
	 */
	private static class_2960 texture(String file) {
		return class_2960.method_60655("votivefurniture", "textures/gui/cookbook/" + file);
	}
}
