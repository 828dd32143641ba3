// Stand-in for Flutter's TextureRegistry; the project calls none of its members.
package io.flutter.view;

public interface TextureRegistry {
}
