package android.app.wallpaper;

/**
 * Stand-in for Android 16's wallpaper description, which the host (Robolectric 4.18.1's wallpaper
 * shadow) names but the SDK 35 platform lacks. Nothing of the app uses it.
 */
public final class WallpaperDescription {
}
