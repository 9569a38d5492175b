package io.github.quararia.strikers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** BCP 47 language tags (empty means follow the system). */
final class AppLocale {

  /**
   * Index-aligned with LANGUAGE_NAMES. Index 0 is the follow-system entry, whose name comes from
   * resources.
   */
  static final String[] LANGUAGE_TAGS = {
    "", "en", "pt-BR", "es", "fr", "de", "it", "ja", "zh-CN", "ru"
  };

  /** Display names for {@link #LANGUAGE_TAGS}; the first entry is filled in from resources. */
  private static final String[] LANGUAGE_NAMES = {
    null,
    "English",
    "Português (Brasil)",
    "Español",
    "Français",
    "Deutsch",
    "Italiano",
    "日本語",
    "简体中文",
    "Русский"
  };

  private AppLocale() {}

  static String[] displayNames(Context context) {
    // Cloned so that writing the resource string into slot 0 never changes the shared array.
    String[] names = LANGUAGE_NAMES.clone();
    names[0] = context.getString(R.string.language_system);
    return names;
  }

  static String displayName(Context context, String tag) {
    for (int i = 0; i < LANGUAGE_TAGS.length; i++) {
      if (LANGUAGE_TAGS[i].equals(tag)) {
        return displayNames(context)[i];
      }
    }
    // An unlisted tag is shown as the raw tag.
    return tag.isEmpty() ? context.getString(R.string.language_system) : tag;
  }

  /** Returns a context using the language selected in-app, or the given context if none is set. */
  static Context wrap(Context context) {
    String language = new GamePreferences(context).getString("app_language");
    // An empty preference keeps the incoming context and its system locale.
    if (language.isEmpty()) {
      return context;
    }

    Locale locale = Locale.forLanguageTag(language);
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(locale);
    // Without this, layouts keep the system's text direction.
    configuration.setLayoutDirection(locale);
    return context.createConfigurationContext(configuration);
  }
}
