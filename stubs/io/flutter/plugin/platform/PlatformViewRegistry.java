// Stand-in for Flutter's PlatformViewRegistry; the project calls none of its members.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
}
