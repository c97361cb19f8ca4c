/*
 * Builds the whole screen in code: a header whose contents each tab replaces, a scrolling list, a
 * player bar and a five-entry navigation bar. showTab fills the header and starts that tab's
 * directory request through whenLoaded, which numbers the request from the shared requests
 * counter, shows the loading text and lets only the newest request's answer fill the list. Rows
 * come from a RowFactory, stationRow for stations and countRow for countries and languages.
 * Tapping a station row sends ACTION_PLAY with the station as JSON to RadioService. The service's
 * state broadcasts, received only between onStart and onStop, drive showPlayer.
 */
package com.velvador.radiowelt;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's one screen, built in code: the current list, the player bar while a station plays, and
 * a bar of five entries (Start, Favoriten, Suche, Länder, Sprachen). A tap on a station plays it in
 * RadioService, whose state broadcast the player bar follows.
 */
public final class MainActivity extends Activity {
    /**
     * Package-visible so the tests can find views by these exact texts and content descriptions.
     */
    static final String LOADING = "Wird geladen …";
    static final String EMPTY = "Nichts gefunden.";
    static final String ADD_FAVORITE = "Als Favorit merken";
    static final String REMOVE_FAVORITE = "Favorit entfernen";
    static final String PAUSE = "Pause";
    static final String PLAY = "Abspielen";
    static final String STOP = "Stoppen";

    /**
     * Each genre becomes a header button on the Start tab and is lowercased with Locale.ROOT for
     * the category request, so "Schlager" asks for "schlager" whatever the device locale.
     */
    private static final String[] GENRES = {"Pop", "Rock", "Jazz", "Schlager", "News"};
    /**
     * Indexed in the same order as the icons in onCreate and as the tab numbers 0 to 4 that
     * showTab switches on.
     */
    private static final String[] TAB_LABELS = {"Start", "Favoriten", "Suche", "Länder", "Sprachen"};

    /** One row of a list, made from one item of a result. */
    private interface RowFactory<T> {
        /**
         * Called once per item by showRows; the returned view is added to the list as is.
         */
        View row(T item);
    }

    private FavoritesStore favorites;
    /**
     * Emptied and refilled by every showTab, so a tab's controls never stay on another tab.
     */
    private LinearLayout header;
    /**
     * The only child of scroll; showRows and showMessage each clear it before adding, so it always
     * holds one result or one message.
     */
    private LinearLayout list;
    private ScrollView scroll;
    /**
     * Each child is an entry whose child 0 is the icon and child 1 the label; showTab casts on
     * that layout.
     */
    private LinearLayout navigation;
    private LinearLayout playerBar;
    private TextView playerTitle;
    private TextView playerState;
    /**
     * Only the first player button is kept, because its icon and description switch between pause
     * and play while the stop button never changes.
     */
    private ImageButton toggleButton;
    /** Counts the requests, so only the latest one fills the list. */
    private int requests;

    /**
     * The view tree is built once here; showTab(0) runs last because it needs navigation, header
     * and list already in place.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favorites = new FavoritesStore(this);
        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(this);
        scroll.addView(list);
        navigation = new LinearLayout(this);
        navigation.setBackgroundColor(Ui.BAR);
        // The loop runs icons.length times and also indexes TAB_LABELS, so the two arrays must
        // have the same length and order.
        int[] icons = {R.drawable.ic_nav_home, R.drawable.ic_nav_favorite, R.drawable.ic_nav_search,
                R.drawable.ic_nav_globe, R.drawable.ic_nav_language};
        for (int i = 0; i < icons.length; i++) {
            // A final copy of the index for the click lambda; the loop variable itself cannot be
            // captured.
            final int tab = i;
            LinearLayout entry = new LinearLayout(this);
            entry.setOrientation(LinearLayout.VERTICAL);
            entry.setGravity(Gravity.CENTER);
            entry.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            ImageView icon = new ImageView(this);
            icon.setImageResource(icons[i]);
            entry.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
            TextView label = Ui.text(this, TAB_LABELS[i], 12, Ui.GREY);
            label.setGravity(Gravity.CENTER);
            entry.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            entry.setOnClickListener(view -> showTab(tab));
            // Width 0 with weight 1 gives each of the five entries an equal share of the bar's
            // width.
            navigation.addView(entry, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        playerBar = new LinearLayout(this);
        playerBar.setGravity(Gravity.CENTER_VERTICAL);
        playerBar.setBackgroundColor(Ui.DARK);
        playerBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        LinearLayout playerTexts = new LinearLayout(this);
        playerTexts.setOrientation(LinearLayout.VERTICAL);
        playerTitle = Ui.text(this, "", 15, Color.WHITE);
        playerTitle.setTypeface(null, Typeface.BOLD);
        playerState = Ui.text(this, "", 13, 0xFFDDDDDD);
        playerTexts.addView(playerTitle);
        playerTexts.addView(playerState);
        playerBar.addView(playerTexts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // playerButton adds each button to playerBar as it is made, so the toggle sits left of the
        // stop button, both right of the texts.
        toggleButton = playerButton(R.drawable.ic_pause, PAUSE, RadioService.ACTION_TOGGLE);
        playerButton(R.drawable.ic_stop, STOP, RadioService.ACTION_STOP);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        // Height 0 with weight 1 lets the list take all height left over by the header, player bar
        // and navigation.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(playerBar);
        root.addView(navigation);
        setContentView(root);
        showTab(0);
    }

    @Override protected void onStart() {
        super.onStart();
        // Not exported, so only broadcasts from inside the app reach the receiver; it is
        // registered here and unregistered in onStop, so the two calls stay paired.
        registerReceiver(stateReceiver, new IntentFilter(RadioService.ACTION_STATE), RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while the screen was stopped were missed, so the bar is synced from the
        // service's current state; no error text is at hand here, so an error state shows the
        // default message.
        showPlayer(RadioService.currentState(), RadioService.currentStation(), null);
    }

    @Override protected void onStop() {
        unregisterReceiver(stateReceiver);
        super.onStop();
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Station station = null;
            try {
                // Any exception while reading the station JSON leaves station null, which makes
                // showPlayer hide the bar.
                station = Station.fromJson(new JSONObject(intent.getStringExtra(RadioService.EXTRA_STATION)));
            } catch (Exception noStation) {
                // A state without a station hides the player bar.
            }
            showPlayer(intent.getStringExtra(RadioService.EXTRA_STATE), station,
                    intent.getStringExtra(RadioService.EXTRA_ERROR));
        }
    };

    /** The player bar shows the station and its state, and hides when nothing plays. */
    private void showPlayer(String state, Station station, String error) {
        // A station in any state but stopped keeps the bar visible; for example an error state
        // with a station still shows the bar, carrying the error text.
        boolean shown = station != null && !RadioService.STATE_STOPPED.equals(state);
        playerBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) return;
        playerTitle.setText(station.shortName());
        // Buffering counts as playing, so while connecting the toggle already offers Pause.
        boolean playing = RadioService.STATE_PLAYING.equals(state) || RadioService.STATE_BUFFERING.equals(state);
        // The error extra is used only when the state is none of buffering, playing or paused; a
        // null error falls back to the fixed sentence.
        playerState.setText(RadioService.STATE_BUFFERING.equals(state) ? "Verbindung wird hergestellt …"
                : RadioService.STATE_PLAYING.equals(state) ? "Läuft"
                : RadioService.STATE_PAUSED.equals(state) ? "Pausiert"
                : error != null ? error : "Der Sender konnte nicht abgespielt werden.");
        toggleButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // The description changes with the icon; the tests tap the toggle by this description.
        toggleButton.setContentDescription(playing ? PAUSE : PLAY);
    }

    /**
     * Each button sends only its action to RadioService, with no station extra, and is added to
     * playerBar in call order.
     */
    private ImageButton playerButton(int icon, String description, String action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(view -> startService(new Intent(this, RadioService.class).setAction(action)));
        playerBar.addView(button, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        return button;
    }

    /**
     * Highlights the chosen entry, rebuilds the header and loads the tab's content; tabs 1 and 2
     * raise requests without a new request so that an answer still on its way from the previous
     * tab is dropped.
     */
    private void showTab(int tab) {
        for (int i = 0; i < navigation.getChildCount(); i++) {
            LinearLayout entry = (LinearLayout) navigation.getChildAt(i);
            entry.getChildAt(0).setAlpha(i == tab ? 1f : 0.45f);
            TextView label = (TextView) entry.getChildAt(1);
            label.setTextColor(i == tab ? Ui.ORANGE : Ui.GREY);
            label.setTypeface(null, i == tab ? Typeface.BOLD : Typeface.NORMAL);
        }
        header.removeAllViews();
        if (tab == 0) {
            LinearLayout buttons = new LinearLayout(this);
            // whenLoaded runs when the button is tapped, not when it is built, so every tap starts
            // a newly numbered request.
            buttons.addView(button("Top-Liste", view -> ApiClient.top(whenLoaded(this::stationRow))));
            for (String genre : GENRES) {
                buttons.addView(button(genre, view ->
                        ApiClient.category(genre.toLowerCase(Locale.ROOT), whenLoaded(this::stationRow))));
            }
            HorizontalScrollView row = new HorizontalScrollView(this);
            row.addView(buttons);
            header.addView(row);
            // The Start tab loads the party list at once; the buttons only replace it.
            ApiClient.party(whenLoaded(this::stationRow));
        } else if (tab == 1) {
            // Favourites are read directly from the store, so no request is made; raising the
            // counter stops an older answer from replacing them.
            requests++;
            showRows(favorites.getAll(), this::stationRow);
        } else if (tab == 2) {
            LinearLayout bar = new LinearLayout(this);
            EditText field = new EditText(this);
            field.setHint("Sender oder Genre");
            field.setSingleLine(true);
            bar.addView(field, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            bar.addView(button("Suchen", view -> {
                // The term is trimmed; a blank term starts no request, so the list stays empty and
                // no loading text appears.
                String term = field.getText().toString().trim();
                if (!term.isEmpty()) ApiClient.search(term, whenLoaded(this::stationRow));
            }));
            header.addView(bar);
            requests++;
            list.removeAllViews();
        } else if (tab == 3) {
            // Each row is labelled with the German country name, but the station request uses the
            // country code.
            ApiClient.countries(whenLoaded(country -> countRow(Ui.countryName(country.code, country.name), country,
                    view -> ApiClient.stationsByCountry(country.code, whenLoaded(this::stationRow)))));
        } else {
            // The language name serves as both the row label and the request key.
            ApiClient.languages(whenLoaded(language -> countRow(language.name, language,
                    view -> ApiClient.stationsByLanguage(language.name, whenLoaded(this::stationRow)))));
        }
    }

    /**
     * Shows the loading text until the request answers, then its rows, an empty note or its error
     * message; an answer to an older request is dropped.
     */
    private <T> ApiClient.Callback<List<T>> whenLoaded(RowFactory<T> factory) {
        // Pre-increment, so the captured number equals requests until a newer request or a tab
        // switch raises the counter.
        final int request = ++requests;
        showMessage(LOADING);
        return new ApiClient.Callback<List<T>>() {
            @Override public void onSuccess(List<T> items) {
                if (request == requests) showRows(items, factory);
            }

            @Override public void onError(String message) {
                if (request == requests) showMessage(message);
            }
        };
    }

    private <T> void showRows(List<T> items, RowFactory<T> factory) {
        list.removeAllViews();
        // Jumps back to the top, so a new result never opens partway down the previous one's
        // scroll position.
        scroll.scrollTo(0, 0);
        // showMessage clears the list and adds the empty note; the loop below then adds nothing.
        if (items.isEmpty()) showMessage(EMPTY);
        for (T item : items) list.addView(factory.row(item));
    }

    private void showMessage(String message) {
        list.removeAllViews();
        TextView text = Ui.text(this, message, 16, Ui.GREY);
        int padding = Ui.dp(this, 24);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        list.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * The name takes the remaining width and the count sits at the right, as in "42 Sender".
     */
    private View countRow(String name, ApiClient.NamedCount item, View.OnClickListener onClick) {
        LinearLayout row = row();
        row.addView(Ui.text(this, name, 16, Ui.DARK), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.text(this, item.stationCount + " Sender", 14, Ui.GREY));
        row.setOnClickListener(onClick);
        return row;
    }

    /**
     * The logo frame stacks the image over a coloured initial; ImageLoader gets both views, and
     * once a logo loads the image is shown and the placeholder hidden, as the tests check.
     */
    private View stationRow(Station station) {
        LinearLayout row = row();
        FrameLayout logo = new FrameLayout(this);
        // Takes the first character of the short name, so shortName must be at least one character
        // long here.
        TextView placeholder = Ui.text(this, station.shortName().substring(0, 1), 20, Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Ui.ORANGE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.addView(placeholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added after the placeholder, so the image is drawn on top of it.
        logo.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageLoader.load(station.favicon, image, placeholder);
        int size = Ui.dp(this, 48);
        row.addView(logo, new LinearLayout.LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        TextView name = Ui.text(this, station.shortName(), 16, Ui.DARK);
        name.setTypeface(null, Typeface.BOLD);
        TextView meta = Ui.text(this, Ui.stationMeta(station), 13, Ui.GREY);
        // Both lines stay on one line and end in an ellipsis, so a long name or meta text never
        // pushes the heart off the row.
        for (TextView text : new TextView[] {name, meta}) {
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(text);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        ImageView favorite = new ImageView(this);
        favorite.setImageResource(R.drawable.ic_nav_favorite);
        showFavorite(favorite, favorites.contains(station.uuid));
        // toggle returns the station's new saved state, which sets the heart directly without
        // reading the store again.
        favorite.setOnClickListener(view -> showFavorite(favorite, favorites.toggle(station)));
        row.addView(favorite, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        // The whole row plays the station; the station goes as a JSON string, the same form the
        // state receiver parses back.
        row.setOnClickListener(view -> startService(new Intent(this, RadioService.class)
                .setAction(RadioService.ACTION_PLAY)
                .putExtra(RadioService.EXTRA_STATION, station.toJson().toString())));
        return row;
    }

    /** A favourite shows its heart in full colour; any other station, faded. */
    private static void showFavorite(ImageView favorite, boolean saved) {
        // The description swaps with the alpha, so the tests can tap the heart as ADD_FAVORITE or
        // REMOVE_FAVORITE.
        favorite.setAlpha(saved ? 1f : 0.25f);
        favorite.setContentDescription(saved ? REMOVE_FAVORITE : ADD_FAVORITE);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Ui.dp(this, 12);
        row.setPadding(padding, Ui.dp(this, 8), padding, Ui.dp(this, 8));
        // Marked clickable so a tap on the row's plain texts reaches the row, the nearest
        // clickable ancestor.
        row.setClickable(true);
        return row;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        // Keeps labels as written, such as "Top-Liste", which is also the text the tests look for.
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        return button;
    }
}
