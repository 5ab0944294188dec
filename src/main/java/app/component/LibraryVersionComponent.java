/*
 * Builds a version string from LibraryVersion entries. The constructor joins the injected set once
 * and keeps the result, and getVersionString appends entries read from VersionRegistry on every
 * call. component hands create to c_2, and create gets the set through e_2.c and the registry
 * through VersionRegistry.getInstance().
 */
package app.component;

import K2.c_2;
import K2.e_2;
import K2.r_2;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionComponent implements VersionStringProvider {
    private final VersionRegistry infoProvider;
    private final String version;

    LibraryVersionComponent(Set<LibraryVersion> set, VersionRegistry registry) {
        this.version = joinVersions(set);
        this.infoProvider = registry;
    }

    public static c_2<VersionStringProvider> component() {
        return c_2.e(VersionStringProvider.class).b(r_2.m(LibraryVersion.class)).f(component -> LibraryVersionComponent.create(component)).d();
    }

    // joins the entries as "name/version", separated by spaces
    private static String joinVersions(Set<LibraryVersion> set) {
        // A space is written only when another entry follows, so entries a/1 and b/2 give "a/1
        // b/2" with no trailing space. An empty set gives "", and the order is the set's iteration
        // order.
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (true) {
            Iterator<LibraryVersion> it2 = it;
            if (it2.hasNext()) {
                LibraryVersion library = it2.next();
                sb.append(library.getName());
                sb.append('/');
                sb.append(library.getVersion());
                if (it2.hasNext()) {
                    sb.append(' ');
                }
                it = it2;
            } else {
                return sb.toString();
            }
        }
    }

    private static VersionStringProvider create(e_2 componentContext) {
        return new LibraryVersionComponent(componentContext.c(LibraryVersion.class), VersionRegistry.getInstance());
    }

    @Override
    public String getVersionString() {
        // The registry is read again on each call, so versions registered after construction still
        // appear; with an empty registry the cached string is returned unchanged.
        Set<LibraryVersion> versions = this.infoProvider.getVersions();
        if (versions.isEmpty()) {
            return this.version;
        }
        return this.version + " " + joinVersions(versions);
    }
}
