/*
 * Holds the published text of one site and when it last changed.
 */
package mx.raldaro.demo;

import java.time.Instant;

/**
 * El showcase publicado de un sitio: el texto a mostrar y cuándo cambió por
 * última vez. Lo sirve la fuente de contenido ({@link DemoShowcaseSource}).
 */
public record Showcase(String text, Instant updatedAt) {

    public Showcase {
        text = text == null ? "" : text;
        // A null time becomes EPOCH, matching how the store treats a missing updatedAt.
        updatedAt = updatedAt == null ? Instant.EPOCH : updatedAt;
    }
}
