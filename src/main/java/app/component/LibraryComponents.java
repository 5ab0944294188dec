/*
 * Static helpers that each build a c_2 value around a LibraryVersion: createVersion from a fixed
 * name and version, createWithContext from a version that createFromContext extracts from a
 * Context.
 */
package app.component;

import K2.c_2;
import K2.e_2;
import K2.r_2;

import android.content.Context;

public class LibraryComponents {

    public interface VersionExtractor<T> {
        String extractVersion(T t);
    }

    public static c_2<?> createVersion(String library, String version) {
        return c_2.l(LibraryVersion.create(library, version), LibraryVersion.class);
    }

    public static c_2<?> createWithContext(String library, VersionExtractor<Context> extractVersion) {
        return c_2.m(LibraryVersion.class).b(r_2.k(Context.class)).f(component -> LibraryComponents.createFromContext(library, extractVersion, component)).d();
    }

    /**
     * Takes the Context from e_2.a(Context.class) and pairs whatever version the extractor returns
     * with the library name.
     */
    private static LibraryVersion createFromContext(String library, VersionExtractor extractVersion, e_2 componentContext) {
        return LibraryVersion.create(library, extractVersion.extractVersion((Context) componentContext.a(Context.class)));
    }
}
