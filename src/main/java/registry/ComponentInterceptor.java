/*
 * Returns the registrar's component definitions in their original order. Each named definition is
 * replaced with a copy whose factory calls t3.c_2.b with that name, runs the original factory,
 * then calls t3.c_2.a.
 */
package registry;

import K2.j_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation runs
 * between {@code t3.c_2.b(name)} and {@code t3.c_2.a()}.
 */
public class ComponentInterceptor implements j_2 {

    @Override
    public List<K2.c_2<?>> a(ComponentRegistrar registrar) {
        List<K2.c_2<?>> definitions = new ArrayList<>();
        for (K2.c_2 definition : registrar.getComponents()) {
            final String name = definition.i();
            if (name != null) {
                final K2.c_2 original = definition;
                definition = definition.t(ctx -> {
                    try {
                        t3.c_2.b(name);
                        return original.h().a(ctx);
                    } finally {
                        t3.c_2.a();
                    }
                });
            }

            // Unnamed definitions are added unchanged.
            definitions.add(definition);
        }

        return definitions;
    }
}
