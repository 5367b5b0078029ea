/*
 * Receives SAX callbacks for each string element and stores its text under its name attribute, in
 * the map passed in by ResourceManager.parseStrings.
 */
package com.talvetro.resource;

import android.sax.TextElementListener;

import java.util.HashMap;

import org.xml.sax.Attributes;

final class StringElementListener implements TextElementListener {
    private final HashMap m;
    private final ResourceManager.ElementState sharedState;

    StringElementListener(ResourceManager manager, HashMap m, ResourceManager.ElementState sharedState) {
        this.m = m;
        this.sharedState = sharedState;
    }

    @Override
    public final void end(String body) {
        // Literal backslash-n pairs in the text become real newlines.
        m.put(sharedState.name, body.replace("\\n", "\n"));
    }

    @Override
    public final void start(Attributes attributes) {
        sharedState.name = attributes.getValue("name");
    }
}
