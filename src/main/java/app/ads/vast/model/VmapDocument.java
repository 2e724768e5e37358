/*
 * Holds a parsed VMAP DOM document in a public, replaceable field.
 */
package app.ads.vast.model;

import org.w3c.dom.Document;

public class VmapDocument {
    public Document document;

    public VmapDocument(Document document) {
        this.document = document;
    }
}
