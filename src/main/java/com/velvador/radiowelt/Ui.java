package com.velvador.radiowelt;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Looks and texts shared by the screen and the playback notification.
 */
public final class Ui {
    /** The app's accent colour, the same as R.color.icon_background. */
    public static final int ORANGE = 0xFFF57C00;
    static final int DARK = 0xFF212121;
    static final int GREY = 0xFF666666;
    static final int BAR = 0xFFF1F1F1;

    private Ui() {
    }

    /**
     * The German name of an ISO 3166 country code, such as "Österreich" for "at". A blank or
     * unknown code gives the country name the directory sent.
     */
    @NonNull
    public static String countryName(@Nullable String code, @Nullable String country) {
        String clean = code == null ? "" : code.trim();
        String name = clean.isEmpty() ? "" : new Locale("", clean).getDisplayCountry(Locale.GERMAN);
        if (name.isEmpty() || name.equalsIgnoreCase(clean)) return country == null ? "" : country.trim();
        return name;
    }

    /** A station's one-line details: the country's German name, language and bitrate. */
    @NonNull
    public static String stationMeta(@NonNull Station station) {
        return Station.subtitle(countryName(station.countryCode, station.country), station.language, station.bitrate);
    }

    static int dp(@NonNull Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @NonNull
    static TextView text(@NonNull Context context, @NonNull String text, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }
}
