/*
 * Builds the whole TV dashboard as a view tree made in code, from a list of games. The tree has a
 * header, then either a home page (hero, console grid, recent and favorite shelves) or a paged
 * library page with a detail panel. The constructor derives three things up front: the recent list
 * sorted newest first, the favorites, and per-title counts for segaMD games. `build()` must run
 * before `status`, `initial`, `navigationAnchor`, `restoreFocus` or `backToGames`, because it
 * creates or assigns the fields those methods read. The class reports user intent only through
 * `Actions` callbacks. On the library page, `LibraryNavigation` replaces default focus search with
 * explicit D-pad routes, and `GridLayoutRow` lays out equal-width rows.
 */
package com.fenlatra.retrotv;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;

final class RetroDashboard {
    /**
     * Host callbacks: every button, tile and pager control built here reports through one of these
     * methods instead of changing data itself.
     */
    interface Actions {
        void section(String id, Platform active);
        void scan();
        void chooseFolder();
        void theme();
        void language();
        void settings();
        void details(String id);
        void launch(Library.Game game);
        void favorite(Library.Game game);
        void art(Library.Game game);
        void remove(Library.Game game);
        void manage(Library.Game game);
        void page(int page);
    }
    /**
     * Counts segaMD games per lower-cased title. `displayTitle` reads it to decide whether a title
     * is ambiguous.
     */
    private final Map<String, Integer> segaTitles = new HashMap<>();
    /**
     * Games with a positive `played` value, sorted by `played` descending in the constructor. Home
     * uses it for the hero and the shelf, and the "recent" section lists it.
     */
    private final List<Library.Game> recent = new ArrayList<>();
    private final List<Library.Game> favorites = new ArrayList<>();
    private final Activity context; private final List<Library.Game> games; private final Covers covers;
    private final Platform active; private final String section; private final int requestedPage; private final String detailId;
    private final Typeface cairo, inter;
    private final Actions actions; private final boolean arabic; private final int direction;
    /**
     * `status` stays null until `build()`. `initial` is the view meant to take first focus,
     * assigned while `lead`, `console` or `library` build.
     */
    private final StudioTheme theme; private final DashboardSizing size; private TextView status; private View initial;
    /**
     * Set only when the library page has at least one game; it stays null on the home page and on
     * an empty section.
     */
    private LibraryNavigation libraryNavigation;

    RetroDashboard(Activity context, List<Library.Game> source, Covers covers, Platform active,
                   String section, int page, String detailId, Typeface cairo, Typeface inter, Actions actions) {
        this.context = context; games = source; this.covers = covers; this.active = active;
        this.section = section; requestedPage = page; this.detailId = detailId;
        this.cairo = cairo; this.inter = inter; this.actions = actions;
        arabic = UiLocale.arabic(context); direction = UiLocale.direction(context);
        theme = new StudioTheme(context);
        Configuration configuration = context.getResources().getConfiguration();
        // Sizing works from the configuration's dp dimensions, so layout choices such as narrow,
        // split and column counts are fixed for this instance.
        size = new DashboardSizing(configuration.screenWidthDp, configuration.screenHeightDp);
        source.forEach(game -> {
            if ("segaMD".equals(game.system))
                segaTitles.merge(game.title.toLowerCase(Locale.ROOT), 1, Integer::sum);
            if (game.played > 0) recent.add(game);
            if (game.favorite) favorites.add(game);
        });
        // `played` is used as epoch milliseconds (see the date in `details`), so this puts the
        // most recently played game first.
        recent.sort((a, b) -> Long.compare(b.played, a.played));
    }
    // Sega titles that occur more than once are told apart by their file names.
    private String displayTitle(Library.Game game) {
        if (!"segaMD".equals(game.system)) return game.title;
        // A count below 2 means the title is unique among segaMD games, so the plain title is
        // enough.
        if (segaTitles.getOrDefault(game.title.toLowerCase(Locale.ROOT), 0) < 2) return game.title;
        // With an empty entry, the name is the last path segment of the game's URI; otherwise it
        // comes from `RomFormats.name` of the entry.
        String fileName = game.entry.isEmpty()
                ? Uri.parse(game.uri).getLastPathSegment()
                : RomFormats.name(game.entry);
        // A missing or empty file name falls back to the title rather than showing a blank label.
        return fileName == null || fileName.isEmpty() ? game.title : fileName;
    }
    /**
     * Stacks the header, a 1dp rule, a body of weight 1 that takes all remaining height, and a
     * status line that starts hidden.
     */
    View build() {
        LinearLayout root = column();
        root.setBackground(theme.dashboard(context));
        root.addView(header(), params(-1, -2));
        root.addView(rule(), params(-1, dp(1)));
        FrameLayout body = new FrameLayout(context);
        int padding = size.padding;
        body.setPadding(dp(padding), dp(size.shortScreen ? 8 : 14), dp(padding), dp(5));
        // Only the section "home" builds the home page; every other section id ("games", "recent",
        // "favorites") goes to `library()`.
        body.addView(section.equals("home") ? home() : library(), new FrameLayout.LayoutParams(-1, -1));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // The status line is created here, so `status(String)` may only be called after `build()`.
        status = text("", 13, theme.muted, false); status.setPadding(dp(padding), 0, dp(padding), dp(5));
        status.setVisibility(View.GONE); root.addView(status, params(-1, -2));
        return root;
    }
    View initial() { return initial; }
    /**
     * On the library page this is the currently selected tile; elsewhere it is the initial focus
     * view.
     */
    View navigationAnchor() {
        return libraryNavigation == null ? initial : libraryNavigation.selectedTile();
    }
    /**
     * Falls back to the initial view when there is no previous view, or when the previous view is
     * a detail button whose selection was never confirmed through `detailId`.
     */
    View restoreFocus(View previous) {
        return previous == null || libraryNavigation != null && libraryNavigation.isStaleOption(previous)
                ? initial : previous;
    }
    /**
     * Returns false on pages without library navigation, so the caller can handle Back another
     * way.
     */
    boolean backToGames() {
        return libraryNavigation != null && libraryNavigation.backToGames();
    }
    /**
     * An empty string hides the line entirely instead of leaving an empty gap.
     */
    void status(String value) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * The bar is a column on narrow screens and a row otherwise. It is forced left-to-right so the
     * brand stays at the left edge, while the action buttons scroll horizontally in the UI
     * direction.
     */
    private View header() {
        LinearLayout bar;
        if (size.narrow) bar = column(); else bar = row();
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(theme.panel); bar.setPadding(dp(size.padding), dp(7), dp(size.padding), dp(7));
        LinearLayout brand = row(); brand.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        brand.setGravity(Gravity.CENTER_VERTICAL); brand.setDefaultFocusHighlightEnabled(false);
        ImageView identity = new ImageView(context);
        identity.setImageResource(R.drawable.mrk_official_logo);
        identity.setPadding(dp(5), dp(5), dp(5), dp(5));
        identity.setBackground(theme.shape(context, theme.wash, theme.line, 13));
        // The logo is hidden from accessibility because the enclosing brand row carries the spoken
        // description.
        identity.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int logoSize = dp(size.shortScreen ? 44 : 50);
        brand.addView(identity, params(logoSize, logoSize));
        LinearLayout.LayoutParams brandParams = params(-2, -2); brandParams.leftMargin = dp(10);
        brand.addView(brandText(), brandParams);
        brand.setContentDescription("Nova Retro TV"); brand.setTag("top-home");
        brand.setFocusable(true); brand.setClickable(true);
        brand.setBackground(theme.action(context, false, 15, false));
        brand.setPadding(dp(8), dp(6), dp(12), dp(6));
        brand.setOnClickListener(view -> actions.section("home", active));
        // On wide screens an empty view of weight 1 pushes the action buttons to the far edge.
        if (size.narrow) bar.addView(brand,params(-2,-2)); else { bar.addView(brand, params(-2,-2)); bar.addView(new View(context), new LinearLayout.LayoutParams(0,1,1)); }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFocusable(false); scroll.setLayoutDirection(direction);
        // This local named `actions` shadows the field, which is why the callbacks below are
        // written as `this.actions`.
        LinearLayout actions = row(); actions.setGravity(Gravity.CENTER_VERTICAL);
        if (size.narrow) actions.setPadding(0, dp(7), 0, 0);
        actions.addView(languageButton(), gap());
        String label = StudioTheme.label(theme.light, theme.purple, arabic);
        // From here to the end of the method, `theme` names this button, not the `StudioTheme`
        // field.
        TextView theme = button(label, "theme", false, this.actions::theme);
        theme.setContentDescription(tr("المظهر، ", "Theme, ") + label);
        actions.addView(theme, gap());
        actions.addView(button(tr("الإعدادات", "Settings"), "settings", false, this.actions::settings), gap());
        actions.addView(button(tr("فحص الألعاب", "Scan games"), "scan", true, this.actions::scan), gap());
        scroll.addView(actions, new FrameLayout.LayoutParams(-2, -2));
        if (size.narrow) bar.addView(scroll, params(-1, -2));
        else bar.addView(scroll, new LinearLayout.LayoutParams(-2, -2));
        return bar;
    }
    /**
     * Spans start at the length of "Nova " (5), so the second and later words get the accent
     * colour at 85% size while the first word keeps the base style.
     */
    private TextView brandText() {
        SpannableString name = new SpannableString("Nova Retro TV");
        String prefix = "Nova ";
        name.setSpan(new ForegroundColorSpan(theme.brandAccent), prefix.length(), name.length(), 0);
        name.setSpan(new RelativeSizeSpan(0.85f), prefix.length(), name.length(), 0);
        TextView title = text("", size.narrow ? 19 : 21, theme.text, true);
        title.setText(name); title.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // The variation setting asks variable fonts for weight 800, on top of the bold style.
        title.setTypeface(cairo, Typeface.BOLD); title.setFontVariationSettings("'wght' 800");
        title.setIncludeFontPadding(false); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        return title;
    }
    private View home() {
        LinearLayout page = column(); ScrollView scroll = scroll(page);
        // The hero shows the most recently played game that is still available, or the placeholder
        // prompt when none is.
        page.addView(lead(recent.stream().filter(game -> game.available).findFirst().orElse(null)), params(-1, -2));
        page.addView(heading(tr("أجهزة الألعاب", "Consoles")), params(-1, -2));
        // One tile per `Platform` value. `finish()` pads the last row so its tiles keep the same
        // width.
        GridLayoutRow consoles = new GridLayoutRow(page, size.consoleColumns);
        for (Platform platform : Platform.values()) consoles.add(console(platform));
        consoles.finish();
        // Shelves sit side by side with equal weight and an 8dp gap after the first; on narrow
        // screens they stack.
        LinearLayout shelves = size.narrow ? column() : row();
        shelves.addView(shelf(tr("آخر الألعاب", "Recently played"), "recent", recent),
                size.narrow ? spaced(-1, -2, 8) : weighted(1, 8));
        shelves.addView(shelf(tr("المفضلة", "Favorites"), "favorites", favorites),
                size.narrow ? spaced(-1, -2, 8) : weighted(1, 0));
        page.addView(shelves, spaced(-1, -2, 0));
        return scroll;
    }
    private View lead(Library.Game game) {
        // This uses its own width test (below 480dp), separate from `size.narrow`.
        boolean narrow = context.getResources().getConfiguration().screenWidthDp < 480;
        LinearLayout hero = narrow ? column() : row(); hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setBackground(theme.hero(context)); int padding=dp(size.shortScreen ? 13 : 18); hero.setPadding(padding,padding,padding,padding);
        LinearLayout copy = column(); copy.addView(text(game == null ? tr("مكتبة الألعاب", "Game library") : tr("متابعة اللعب", "Continue playing"), 15, theme.heroText, false), params(-1,-2));
        // On API 28 and later a numeric weight of 720 is used; older versions fall back to plain
        // bold. The Arabic font is chosen only for the placeholder heading in Arabic; game titles
        // use the Latin font.
        TextView title = text(game == null ? tr("ابدأ من مكتبتك", "Start with your library") : displayTitle(game), size.shortScreen?25:30, theme.heroText, game != null); Typeface face = game == null && arabic ? cairo : inter; title.setTypeface(Build.VERSION.SDK_INT>=28 ? Typeface.create(face, 720, false) : Typeface.create(face, Typeface.BOLD)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title, params(-1,-2));
        if(game != null) copy.addView(text(Platform.find(game.system).label, 14, theme.heroText, true), params(-1,-2));
        TextView open = button(game == null ? tr("اختر مجلد ألعاب", "Choose a game folder") : tr("فتح اللعبة", "Open game"), "hero", true, game == null ? actions::chooseFolder : () -> actions.launch(game));
        // With no available game, the hero button becomes the initial focus. `console()` then
        // keeps it, because that button's tag is "hero" and consoles are built after this.
        boolean noGames = games.stream().noneMatch(value -> value.available); if(noGames) initial = open;
        LinearLayout.LayoutParams openParams=params(-2,-2); openParams.topMargin=dp(8); openParams.gravity=Gravity.START; copy.addView(open, openParams);
        if(narrow) hero.addView(copy, params(-1,-2)); else hero.addView(copy, new LinearLayout.LayoutParams(0,-2,3));
        // The artwork box appears only on wider screens. It shows the game's art, or the active
        // platform's hardware photo when there is no game.
        if(!narrow){ FrameLayout visual=new FrameLayout(context); visual.setBackground(theme.shape(context, theme.soft, theme.heroLine, 12)); visual.setPadding(dp(10),dp(8),dp(10),dp(8)); visual.addView(game == null ? hardware(active,false) : artwork(game,1), new FrameLayout.LayoutParams(-1,-1)); LinearLayout.LayoutParams visualParams=new LinearLayout.LayoutParams(0,dp(size.shortScreen?104:134),2); visualParams.setMarginStart(dp(17)); hero.addView(visual, visualParams); }
        return hero;
    }
    /**
     * Clicking a tile opens the "games" section for that platform.
     */
    private View console(Platform platform) {
        LinearLayout tile = column(); tile.setPadding(dp(11),dp(7),dp(11),dp(8)); tile.setBackground(theme.action(context,false,12)); tile.setFocusable(true); tile.setClickable(true); tile.setTag("console-"+platform.id); tile.setOnClickListener(view -> actions.section("games", platform));
        FrameLayout art=new FrameLayout(context); art.setBackground(theme.shape(context,theme.soft,theme.line,9)); art.setPadding(dp(9),dp(6),dp(9),dp(6)); art.addView(hardware(platform,false), new FrameLayout.LayoutParams(-1,-1)); tile.addView(art, params(-1,dp(size.shortScreen?61:80)));
        TextView name=text(platform.label,15,theme.text,true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams labelParams=params(-1,-2); labelParams.topMargin=dp(4); tile.addView(name,labelParams);
        // Counts only available games for the platform, for example "3 games".
        tile.addView(text(games.stream().filter(game -> platform.id.equals(game.system) && game.available).count()+tr(" لعبة", " games"), 13, theme.muted, false), params(-1,-2));
        // The first tile takes initial focus, then the active platform's tile replaces it, unless
        // the hero button already holds focus because no games are available.
        if(initial == null || platform == active && !"hero".equals(initial.getTag())) initial = tile; return tile;
    }
    /**
     * Lists at most the first two games from the source; "View all" opens the section named by
     * `id`.
     */
    private View shelf(String title, String id, List<Library.Game> source) {
        LinearLayout panel = panel(); LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(title, 17, theme.text, false), new LinearLayout.LayoutParams(0,-2,1));
        head.addView(button(tr("عرض الكل", "View all"), id, false, () -> actions.section(id, active)), params(-2,-2)); panel.addView(head, params(-1,-2));
        if(source.isEmpty()) panel.addView(text(id.equals("favorites") ? tr("أضف لعبة إلى المفضلة", "Add a game to favorites") : tr("تظهر الألعاب هنا بعد تشغيلها", "Played games appear here"),14,theme.muted,false),params(-1,-2));
        else for(int index=0;index<Math.min(2, source.size());index++){ Library.Game game=source.get(index); TextView row=button(displayTitle(game), id+"-"+game.listingKey(), false, () -> actions.launch(game)); setEnglish(row); row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END); panel.addView(row, spaced(-1,-2,0)); }
        return panel;
    }
    private View library() {
        List<Library.Game> items=new ArrayList<>();
        // "recent" and "favorites" reuse the prepared lists; any other section lists every game
        // whose system matches the active platform, available or not.
        if(section.equals("recent")) items.addAll(recent); else if(section.equals("favorites")) items.addAll(favorites);
        else for(Library.Game game:games) if(active.id.equals(game.system)) items.add(game);
        String title=section.equals("recent")?tr("آخر الألعاب","Recently played"):section.equals("favorites")?tr("المفضلة","Favorites"):active.label;
        // The page index is clamped to the last page. With 25 items and a page size of 12, the
        // last index is 24/12 = 2, so a request for page 5 shows page 2 with start 24 and end 25.
        // With no items, (-1)/12 truncates to 0, so page, start and end are all 0.
        int pageSize=size.pageSize(); int page=Math.min(requestedPage, Math.max(0,(items.size()-1)/pageSize)); int start=page*pageSize; int end=Math.min(items.size(), start+pageSize);
        LinearLayout list = column(); LinearLayout toolbar = row(); toolbar.setGravity(Gravity.CENTER_VERTICAL); TextView home=button(tr("الرئيسية","Home"),"home",false,()->actions.section("home",active)); toolbar.addView(home,gap());
        TextView heading=heading(title); if(section.equals("games")) setEnglish(heading); toolbar.addView(heading,new LinearLayout.LayoutParams(0,-2,1));
        toolbar.addView(text(items.size()+tr(" لعبة"," games"),14,theme.muted,false),params(-2,-2)); list.addView(toolbar,params(-1,-2));
        // An empty section returns early with a folder-choice button as the initial focus, so no
        // navigation is created.
        if(items.isEmpty()){ LinearLayout panel=panel(); panel.addView(text(tr("لا توجد ألعاب في هذا القسم","No games in this section"),18,theme.text,false)); TextView scan=button(tr("اختر مجلد ألعاب","Choose a game folder"),"empty-scan",true,actions::chooseFolder); panel.addView(scan,spaced(-2,-2,0)); list.addView(panel,params(-1,-2)); initial=scan; return list;}
        // In split layout the grid and the detail panel sit side by side; otherwise the detail
        // panel is stacked above the grid.
        LinearLayout workspace = size.splitLibrary ? row() : column(), columns = column(), grid = column();
        LinearLayout details = panel();
        LibraryNavigation navigation = new LibraryNavigation(home, details);
        libraryNavigation = navigation;
        // Selection defaults to the first game on the page. It moves to the game whose listing key
        // equals `detailId`, and if several match, the last one on the page wins.
        GridLayoutRow games=new GridLayoutRow(grid, size.libraryColumns); int selected=start; for(int index=start;index<end;index++) if(items.get(index).listingKey().equals(detailId)) selected=index;
        for(int index=start;index<end;index++){ Library.Game game=items.get(index); LinearLayout card=column(); card.setPadding(dp(8),dp(7),dp(8),dp(7)); card.setBackground(theme.action(context,false,11)); card.setFocusable(true); card.setClickable(true); card.setTag(game.listingKey());
            card.addView(artwork(game,2), params(-1,dp(size.coverHeight))); TextView name=text(displayTitle(game),15,theme.text,true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name,params(-1,-2));
            navigation.addTile(card, game); games.add(card); if(selected==index) initial=card; }
        games.finish();
        // Tile indexes are relative to the page, so the absolute index is shifted: with start 12
        // and selected 14, tile 2 is shown.
        navigation.showDetails(selected - start, items.get(selected));
        // The arrow named here is the key that reaches the options. In the Arabic wording of the
        // split layout it is the left arrow, because that layout is mirrored.
        String detailHint = size.splitLibrary
                ? tr("السهم لليسار", "Right arrow") : tr("السهم للأعلى", "Up arrow");
        TextView hint = text(tr("OK لتحديد اللعبة، ثم ", "OK to select, then ") + detailHint
                        + tr(" للخيارات. الضغط المطوّل يفتحها مباشرة.",
                " for options. Hold OK to open them directly."),
                13, theme.muted, false);
        hint.setPadding(0,0,0,dp(5)); list.addView(hint, params(-1,-2));
        // In split layout the grid scrolls on its own and fills the height; otherwise the whole
        // workspace scrolls together.
        if(size.splitLibrary) columns.addView(scroll(grid), new LinearLayout.LayoutParams(-1,0,1)); else columns.addView(grid,params(-1,-2));
        // The pager appears only when there is more than one page. "Previous" is left out on the
        // first page and "Next" on the last. The total is rounded up: 25 items at 12 per page
        // gives (25+11)/12 = 3, shown as "3 / 3" on the last page.
        if(items.size()>pageSize){ LinearLayout pager=row(); TextView previous=null,next=null; if(page>0){ int destination=page; previous=button(tr("السابق","Previous"),"previous",false,()->actions.page(destination-1)); } if(end<items.size()){ int destination=page; next=button(tr("التالي","Next"),"next",false,()->actions.page(destination+1)); } if(previous!=null) pager.addView(previous,gap()); pager.addView(text((page+1)+" / "+((items.size()+pageSize-1)/pageSize),14,theme.muted,true),gap()); if(next!=null) pager.addView(next,gap()); navigation.setPageControls(previous, next); columns.addView(pager,spaced(-1,-2,0)); }
        // The grid and the details split the width 68 to 32.
        if(size.splitLibrary){ workspace.addView(columns, new LinearLayout.LayoutParams(0,-1,68)); LinearLayout.LayoutParams detailParams=new LinearLayout.LayoutParams(0,-1,32); detailParams.setMarginStart(dp(14)); workspace.addView(scroll(details), detailParams); list.addView(workspace, new LinearLayout.LayoutParams(-1,0,1)); }
        else { workspace.addView(details, spaced(-1,-2,0)); workspace.addView(columns, spaced(-1,-2,0)); list.addView(scroll(workspace), new LinearLayout.LayoutParams(-1,0,1)); }
        return list;
    }
    /**
     * Clears and rebuilds the panel for one game. It returns the buttons in a fixed order (Play,
     * favorite, artwork, remove) that `LibraryNavigation` uses for up and down moves, with Play at
     * index 0 as the entry point.
     */
    private View[] details(LinearLayout details, Library.Game game){
        details.removeAllViews(); details.addView(text(Platform.find(game.system).label,14,theme.muted,true),params(-1,-2)); details.addView(text(displayTitle(game),22,theme.text,true),params(-1,-2));
        int height=size.splitLibrary ? (size.shortScreen ? 105 : 145) : 86; details.addView(artwork(game,1), spaced(-1,dp(height),0));
        if(!game.available) details.addView(text(tr("أعد توصيل وحدة التخزين","Reconnect game storage"),14,theme.muted,false));
        // `played` is formatted as a medium-length date in Arabic or English to match the UI
        // language.
        if(game.played>0) details.addView(text(tr("آخر تشغيل · ","Last played · ")+DateFormat.getDateInstance(DateFormat.MEDIUM, arabic?new Locale("ar"):Locale.ENGLISH).format(new Date(game.played)),13,theme.muted,false));
        // The label appears only when a gameplay preview file exists but no cover image does,
        // which means the artwork shown is the preview.
        if(covers.preview(game).isFile() && !covers.image(covers.coverSource(game)).isFile()) details.addView(text(tr("معاينة من اللعب","Gameplay preview"),13,theme.muted,false));
        View[] buttons = new View[4];
        buttons[0] = button(tr("تشغيل","Play"),"play",true,()->actions.launch(game));
        buttons[1] = button(game.favorite ? tr("إزالة من المفضلة","Remove favorite") : tr("إضافة للمفضلة","Add favorite"),"favorite",false,()->actions.favorite(game));
        buttons[2] = button(tr("صورة اللعبة","Game artwork"),"cover",false,()->actions.art(game));
        buttons[3] = button(tr("إزالة اللعبة","Remove game"),"remove",false,()->actions.remove(game));
        for (View view : buttons) details.addView(view, spaced(-1,-2,0));
        return buttons;
    }
    /**
     * Tries the cover file first, then the preview, and returns the first one that decodes.
     * `inSampleSize` 2 decodes at half width and height for grid cards. Otherwise it falls back to
     * the hardware photo, picking the gbc variant when the GB platform's entry (or URI, if the
     * entry is empty) has the extension "gbc".
     */
    private View artwork(Library.Game game, int sample){File cover=covers.image(covers.coverSource(game)); File capture=covers.preview(game); for(File image:new File[]{cover,capture}) if(image.isFile()){ BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=sample; Bitmap bitmap=BitmapFactory.decodeFile(image.getAbsolutePath(),options); if(bitmap!=null){ ImageView view=picture(); view.setImageBitmap(bitmap); return view; } } Platform platform = Platform.find(game.system); return hardware(platform, platform == Platform.GB && RomFormats.extension(game.entry.isEmpty()?game.uri:game.entry).equals("gbc"));}
    private View hardware(Platform platform, boolean gameBoyColor) {
        ImageView view=picture();
        // A platform without a case here leaves the image view empty.
        switch(platform){case GB:view.setImageResource(gameBoyColor?R.drawable.photo_gbc:R.drawable.photo_gb); break; case SNES:view.setImageResource(R.drawable.photo_snes); break; case SEGA:view.setImageResource(R.drawable.photo_sega); break; case N64:view.setImageResource(R.drawable.photo_n64); break; case PSX:view.setImageResource(R.drawable.photo_psx); break;}
        return view;
    }
    private ImageView picture(){ImageView view=new ImageView(context);view.setScaleType(ImageView.ScaleType.FIT_CENTER);view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);return view;}
    private TextView heading(String value){TextView view=text(value,20,theme.text,false);view.setPadding(0,dp(10),0,dp(5));return view;}
    /**
     * Every label follows the UI direction and font. `english` switches it to the Latin font with
     * left-to-right text, for titles and platform names.
     */
    private TextView text(String value,int sp,int color,boolean english){TextView view=new TextView(context);view.setText(value);view.setTextSize(sp);view.setTextColor(color);view.setLayoutDirection(direction);view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);view.setTypeface(arabic?cairo:inter);view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);if(english)setEnglish(view);return view;}
    private void setEnglish(TextView view){view.setTypeface(inter);view.setTextDirection(View.TEXT_DIRECTION_LTR);view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);}
    private TextView languageButton() {
        TextView option=button(arabic?"العربية":"English","language",false,actions::language);
        // Draws a globe in a 24-unit box: a circle of radius 9 centred at 12,12, a narrow oval as
        // a meridian, and a horizontal line through the centre. `PathShape` scales it to the 20dp
        // size set below.
        Path earth=new Path(); earth.addCircle(12,12,9,Path.Direction.CW); earth.addOval(8,3,16,21,Path.Direction.CW);
        earth.moveTo(3,12); earth.lineTo(21,12); ShapeDrawable icon=new ShapeDrawable(new PathShape(earth,24,24));
        icon.setIntrinsicWidth(dp(20)); icon.setIntrinsicHeight(dp(20)); Paint paint=icon.getPaint();
        paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.75f); paint.setColor(theme.text);
        option.setCompoundDrawablePadding(dp(6));
        // Relative placement puts the icon at the start edge in both left-to-right and
        // right-to-left layouts.
        option.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        option.setContentDescription(arabic ? "اللغة · Language، العربية"
                : "Language, English");
        return option;
    }
    /**
     * Primary buttons differ only in text colour and the background passed to `theme.action`. The
     * 39dp minimum height keeps one row of buttons the same height.
     */
    private TextView button(String value,String tag,boolean primary,Runnable action){TextView view=text(value,14,primary?theme.accentText:theme.text,false);view.setGravity(Gravity.CENTER);view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);view.setPadding(dp(12),dp(5),dp(12),dp(5));view.setMinHeight(dp(39));view.setBackground(theme.action(context,primary,9));view.setTag(tag);view.setFocusable(true);view.setClickable(true);view.setOnClickListener(item->action.run());return view;}
    private LinearLayout panel(){LinearLayout view=column();view.setPadding(dp(12),dp(9),dp(12),dp(12));view.setBackground(theme.shape(context,theme.panel,theme.line,13));return view;}
    /**
     * The scroll container itself is not focusable, so D-pad focus lands on its children.
     */
    private ScrollView scroll(LinearLayout content){ScrollView view=new ScrollView(context);view.setFillViewport(false);view.setFocusable(false);view.addView(content,new FrameLayout.LayoutParams(-1,-2));return view;}
    private View rule(){View view=new View(context);view.setBackgroundColor(theme.line);return view;}
    private LinearLayout row(){return linear(LinearLayout.HORIZONTAL);}
    private LinearLayout column(){return linear(LinearLayout.VERTICAL);}
    /**
     * Every row and column inherits the UI layout direction unless a caller overrides it, as
     * `header()` does.
     */
    private LinearLayout linear(int orientation){LinearLayout view=new LinearLayout(context);view.setOrientation(orientation);view.setLayoutDirection(direction);return view;}
    private LinearLayout.LayoutParams gap(){LinearLayout.LayoutParams params=params(-2,-2);params.setMarginEnd(dp(7));return params;}
    private LinearLayout.LayoutParams spaced(int width,int height,int end){LinearLayout.LayoutParams params=params(width,height);params.topMargin=dp(8);params.setMarginEnd(dp(end));return params;}
    private LinearLayout.LayoutParams weighted(int weight,int end){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,weight);params.setMarginEnd(dp(end));return params;}
    private LinearLayout.LayoutParams params(int width,int height){return new LinearLayout.LayoutParams(width,height);}
    private int dp(int value){return StudioTheme.dp(context,value);}
    private String tr(String ar,String en){return arabic?ar:en;}
    /**
     * Holds the library page's focus state and routes arrow keys explicitly between tiles, detail
     * buttons, the home button and the pager. Tile indexes are positions within the current page.
     */
    private final class LibraryNavigation {
        private final View home;
        private final LinearLayout detail;
        private final List<View> tiles = new ArrayList<>();
        /**
         * The detail buttons of the game currently shown. They are replaced on each `showDetails`
         * call.
         */
        private View[] buttons;
        /**
         * "Next" when present, otherwise "Previous"; null when there is only one page.
         */
        private View pageControl;
        private int selected = -1;
        /**
         * The tile from which Down last moved to the pager, so that Up from the pager returns
         * there.
         */
        private int pageOrigin = -1;
        /**
         * Gates the routes from the grid into the detail buttons. It is true when the shown game
         * matches `detailId`, or after the tile is clicked.
         */
        private boolean selectionConfirmed;
        /**
         * Set by a short click and cleared by the next arrow key on any tile.
         */
        private boolean selectedForOptions;
        LibraryNavigation(View home, LinearLayout detail) {
            this.home = home; this.detail = detail;
        }
        void addTile(View tile, Library.Game game) {
            int index = tiles.size(); tiles.add(tile);
            tile.setOnClickListener(view -> {
                // A short click confirms the game and arms the shortcut that sends the next arrow
                // toward the details straight to Play.
                confirmSelection(index, game); selectedForOptions = true;
            });
            tile.setOnLongClickListener(view -> {
                // A long click confirms the game, disarms that shortcut and asks the host to open
                // management directly; returning true stops a click from also firing.
                confirmSelection(index, game); selectedForOptions = false;
                actions.manage(game);
                return true;
            });
            routeDpad(tile, key -> fromTile(index, key));
        }
        private void confirmSelection(int index, Library.Game game) {
            showDetails(index, game);
            // This is set after `showDetails`, because `showDetails` resets the flag from
            // `detailId` when the selection changes.
            selectionConfirmed = true;
            actions.details(game.listingKey());
        }
        void setPageControls(View previous, View next) {
            pageControl = next != null ? next : previous;
            // Right from "Previous" goes to "Next" and left from "Next" goes to "Previous"; the
            // missing neighbour is passed as null so no move happens.
            if (previous != null) { routeDpad(previous, key -> fromPage(key, null, next)); }
            if (next != null) { routeDpad(next, key -> fromPage(key, previous, null)); }
        }
        void showDetails(int index, Library.Game game) {
            // Re-showing the same tile does nothing, so a click on the selected tile neither
            // rebuilds the panel nor resets confirmation.
            if(index == selected) return;
            if(selected >= 0) tiles.get(selected).setActivated(false); selected = index;
            selectionConfirmed = game.listingKey().equals(detailId);
            tiles.get(selected).setActivated(true);
            // The panel is rebuilt, so new buttons need their key routes bound again.
            buttons = details(detail, game);
            for (int control = 0; control < buttons.length; control++) {
                int position = control; routeDpad(buttons[control], key -> fromDetails(position, key));
            }
        }
        boolean backToGames() {
            // Only works while focus is inside the detail panel; otherwise it returns false and
            // leaves focus alone.
            return detail.hasFocus() && selectedTile().requestFocus();
        }
        View selectedTile() {
            return tiles.get(selected);
        }
        boolean isStaleOption(View view) {
            // Tile tags are listing keys, so this asks whether the selected game is the one the
            // host confirmed.
            if (tiles.get(selected).getTag().equals(detailId)) {
                return false;
            }
            for (View button : buttons) {
                if (button == view) {
                    return true;
                }
            }
            return false;
        }
        private View fromTile(int index, int key) {
            // Example: after clicking tile 3 in split layout, Right from tile 3 goes to Play even
            // when tile 4 lies to its right.
            boolean keepOptionsOpen = selectedForOptions && index == selected
                    && key == (size.splitLibrary ? KeyEvent.KEYCODE_DPAD_RIGHT
                    : KeyEvent.KEYCODE_DPAD_UP);
            selectedForOptions = false;
            if (keepOptionsOpen) return buttons[0];
            int columns = size.libraryColumns;
            // With 4 columns, index 6 is in column 2. With 9 tiles, `last` is 8.
            int column = index % columns; int last = tiles.size() - 1;
            switch (key) {
                // In the top row, Up goes to Play when the details sit above the grid and the
                // selection is confirmed; otherwise it goes to the home button.
                case KeyEvent.KEYCODE_DPAD_UP: return index >= columns ? tiles.get(index - columns)
                                                    : !size.splitLibrary && selectionConfirmed ? buttons[0] : home;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down moves only if a lower row exists. With 4 columns and 10 tiles (last 9),
                    // index 5 goes to 9, and index 6 is clamped to 9 because the last row is
                    // partial.
                    if (index / columns < last / columns) return tiles.get(Math.min(index + columns, last));
                    pageOrigin = index;
                    // In split layout without a pager, Down from the confirmed selected tile in
                    // the bottom row enters the options.
                    if (pageControl == null && size.splitLibrary && selectionConfirmed && index == selected) return buttons[0];
                    // This may be null when there is no pager, in which case focus stays put.
                    return pageControl;
                case KeyEvent.KEYCODE_DPAD_LEFT: return column > 0 ? tiles.get(index - 1) : null;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right moves along the row. At the row end or on the last tile, it enters the
                    // options only in split layout with a confirmed selection.
                    return column + 1 < columns && index < last ? tiles.get(index + 1)
                            : size.splitLibrary && selectionConfirmed ? buttons[0] : null;
            }
            return null;
        }
        /**
         * Up walks the buttons back to the home button. Down walks to the last button, then
         * returns to the selected tile when the grid is below. Left returns to the tile in split
         * layout.
         */
        private View fromDetails(int index, int key) {
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_UP: return index > 0 ? buttons[index - 1] : home;
                case KeyEvent.KEYCODE_DPAD_DOWN: return index + 1 < buttons.length ? buttons[index + 1]
                                                      : !size.splitLibrary ? tiles.get(selected) : null;
                case KeyEvent.KEYCODE_DPAD_LEFT: return size.splitLibrary ? tiles.get(selected) : null;
            }
            return null;
        }
        private View fromPage(int key, View previous, View next) {
            switch (key) {
                // Returns to the tile that went down to the pager, or to the selected tile if Down
                // was never used.
                case KeyEvent.KEYCODE_DPAD_UP: return tiles.get(pageOrigin < 0 ? selected : pageOrigin);
                case KeyEvent.KEYCODE_DPAD_LEFT: return previous;
                case KeyEvent.KEYCODE_DPAD_RIGHT: return next;
            }
            return null;
        }
        // In Arabic the layout is mirrored, so left and right are swapped before routing.
        private void routeDpad(View view, IntFunction<View> destination) {
            view.setOnKeyListener((target, keyCode, event) -> {
                // Direction keys are consumed for both down and up events, so default focus search
                // never runs on these views; other keys pass through.
                if (!LibraryDpad.isDirection(keyCode)) return false;
                // Only key-down events move focus; repeats also arrive as key-down, so holding an
                // arrow keeps moving.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int key = keyCode;
                    if (arabic && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) key = KeyEvent.KEYCODE_DPAD_RIGHT;
                    else if (arabic && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) key = KeyEvent.KEYCODE_DPAD_LEFT;
                    View next = destination.apply(key);
                    // A null destination leaves focus where it is, because the event is still
                    // consumed.
                    if (next != null) next.requestFocus();
                }
                return true;
            });
        }
    }
    /**
     * Fills a column with rows of `columns` equal-weight cells, with an 8dp end margin on every
     * cell except the last in a row. `finish()` adds blank cells so a partial last row keeps the
     * same cell widths: 5 items in 3 columns get one filler. It does nothing when no item was
     * added.
     */
    private final class GridLayoutRow {
        private final LinearLayout container; private final int columns; private LinearLayout row; private int count;
        GridLayoutRow(LinearLayout container, int columns){this.container=container;this.columns=columns;}
        void add(View item){ if(count % columns == 0){ row=row(); LinearLayout.LayoutParams rowParams=params(-1,-2); rowParams.bottomMargin=dp(8); container.addView(row, rowParams);} row.addView(item, weighted(1, count % columns == columns - 1 ? 0 : 8)); count++; }
        void finish(){ if(row==null) return; while(count % columns != 0){ row.addView(new View(context), weighted(1, count % columns == columns - 1 ? 0 : 8)); count++; } }
    }
}
