package com.velvador.radiowelt;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * The app's one screen, built in code: the current list above a bar of five entries (Start,
 * Favoriten, Suche, Länder, Sprachen).
 */
public final class MainActivity extends Activity {
    static final String LOADING = "Wird geladen …";
    static final String EMPTY = "Nichts gefunden.";
    static final String ADD_FAVORITE = "Als Favorit merken";
    static final String REMOVE_FAVORITE = "Favorit entfernen";

    private static final String[] GENRES = {"Pop", "Rock", "Jazz", "Schlager", "News"};
    private static final String[] TAB_LABELS = {"Start", "Favoriten", "Suche", "Länder", "Sprachen"};

    /** One row of a list, made from one item of a result. */
    private interface RowFactory<T> {
        View row(T item);
    }

    private FavoritesStore favorites;
    private LinearLayout header;
    private LinearLayout list;
    private ScrollView scroll;
    private LinearLayout navigation;
    /** Counts the requests, so only the latest one fills the list. */
    private int requests;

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
        int[] icons = {R.drawable.ic_nav_home, R.drawable.ic_nav_favorite, R.drawable.ic_nav_search,
                R.drawable.ic_nav_globe, R.drawable.ic_nav_language};
        for (int i = 0; i < icons.length; i++) {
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
            entry.addView(label, new LinearLayout.LayoutParams(-1, -2));
            entry.setOnClickListener(view -> showTab(tab));
            navigation.addView(entry, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(navigation);
        setContentView(root);
        showTab(0);
    }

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
            buttons.addView(button("Top-Liste", view -> ApiClient.top(whenLoaded(this::stationRow))));
            for (String genre : GENRES) {
                buttons.addView(button(genre, view ->
                        ApiClient.category(genre.toLowerCase(java.util.Locale.ROOT), whenLoaded(this::stationRow))));
            }
            HorizontalScrollView row = new HorizontalScrollView(this);
            row.addView(buttons);
            header.addView(row);
            ApiClient.party(whenLoaded(this::stationRow));
        } else if (tab == 1) {
            requests++;
            showRows(favorites.getAll(), this::stationRow);
        } else if (tab == 2) {
            LinearLayout bar = new LinearLayout(this);
            EditText field = new EditText(this);
            field.setHint("Sender oder Genre");
            field.setSingleLine(true);
            bar.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
            bar.addView(button("Suchen", view -> {
                String term = field.getText().toString().trim();
                if (!term.isEmpty()) ApiClient.search(term, whenLoaded(this::stationRow));
            }));
            header.addView(bar);
            requests++;
            list.removeAllViews();
        } else if (tab == 3) {
            ApiClient.countries(whenLoaded(country -> countRow(Ui.countryName(country.code, country.name), country,
                    view -> ApiClient.stationsByCountry(country.code, whenLoaded(this::stationRow)))));
        } else {
            ApiClient.languages(whenLoaded(language -> countRow(language.name, language,
                    view -> ApiClient.stationsByLanguage(language.name, whenLoaded(this::stationRow)))));
        }
    }

    /**
     * Shows the loading text until the request answers, then its rows, an empty note or its error
     * message; an answer to an older request is dropped.
     */
    private <T> ApiClient.Callback<List<T>> whenLoaded(RowFactory<T> factory) {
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
        scroll.scrollTo(0, 0);
        if (items.isEmpty()) showMessage(EMPTY);
        for (T item : items) list.addView(factory.row(item));
    }

    private void showMessage(String message) {
        list.removeAllViews();
        TextView text = Ui.text(this, message, 16, Ui.GREY);
        int padding = Ui.dp(this, 24);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        list.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private View countRow(String name, ApiClient.NamedCount item, View.OnClickListener onClick) {
        LinearLayout row = row();
        row.addView(Ui.text(this, name, 16, Ui.DARK), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.text(this, item.stationCount + " Sender", 14, Ui.GREY));
        row.setOnClickListener(onClick);
        return row;
    }

    private View stationRow(Station station) {
        LinearLayout row = row();
        FrameLayout logo = new FrameLayout(this);
        TextView placeholder = Ui.text(this, station.shortName().substring(0, 1), 20, 0xFFFFFFFF);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Ui.ORANGE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        logo.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(station.favicon, image, placeholder);
        int size = Ui.dp(this, 48);
        row.addView(logo, new LinearLayout.LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        TextView name = Ui.text(this, station.shortName(), 16, Ui.DARK);
        name.setTypeface(null, Typeface.BOLD);
        TextView meta = Ui.text(this, Ui.stationMeta(station), 13, Ui.GREY);
        for (TextView text : new TextView[] {name, meta}) {
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(text);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView favorite = new ImageView(this);
        favorite.setImageResource(R.drawable.ic_nav_favorite);
        showFavorite(favorite, favorites.contains(station.uuid));
        favorite.setOnClickListener(view -> showFavorite(favorite, favorites.toggle(station)));
        row.addView(favorite, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        return row;
    }

    /** A favourite shows its heart in full colour; any other station, faded. */
    private static void showFavorite(ImageView favorite, boolean saved) {
        favorite.setAlpha(saved ? 1f : 0.25f);
        favorite.setContentDescription(saved ? REMOVE_FAVORITE : ADD_FAVORITE);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Ui.dp(this, 12);
        row.setPadding(padding, Ui.dp(this, 8), padding, Ui.dp(this, 8));
        row.setClickable(true);
        return row;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        return button;
    }
}
