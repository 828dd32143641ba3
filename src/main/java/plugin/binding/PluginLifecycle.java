/*
 * Declares attach and detach callbacks for a plugin and a PluginBinding holder that carries
 * Flutter engine objects, a context and a string Resolver to the implementer. The binding's fields
 * are final and set once in the constructor, and its getters return them unchanged.
 */
package plugin.binding;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface PluginLifecycle {

    void onAttachedToPlugin(PluginBinding binding);

    void onDetachedFromPlugin(PluginBinding binding);

    /**
     * A single string-to-string mapping whose behaviour is supplied by the creator of the binding.
     */
    interface Resolver {
        String resolve(String string);
    }

    class PluginBinding {
        private final Context context;
        private final BinaryMessenger messenger;
        private final Resolver resolver;
        private final FlutterEngine engine;
        private final PlatformViewRegistry platformViews;
        private final TextureRegistry textures;
        private final DartExecutor dartExecutor;

        /**
         * The parameter order differs from the field order: textures comes before platformViews,
         * and callers must pass them in that order.
         */
        public PluginBinding(
                Context context,
                FlutterEngine engine,
                BinaryMessenger messenger,
                TextureRegistry textures,
                PlatformViewRegistry platformViews,
                Resolver resolver,
                DartExecutor dartExecutor
        ) {
            this.context = context;
            this.engine = engine;
            this.messenger = messenger;
            this.textures = textures;
            this.platformViews = platformViews;
            this.resolver = resolver;
            this.dartExecutor = dartExecutor;
        }

        /**
         * Returns the context given to the constructor as is; nothing here converts it to an
         * application context.
         */
        public Context getApplicationContext() {
            return context;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }

        public Resolver getResolver() {
            return resolver;
        }

        /**
         * Marked deprecated, yet it still returns the engine passed to the constructor.
         */
        @Deprecated
        public FlutterEngine getFlutterEngine() {
            return engine;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViews;
        }
    }
}
