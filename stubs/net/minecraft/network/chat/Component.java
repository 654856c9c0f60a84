// Stand-in for Minecraft's Component (no registry serves Minecraft): a text with a style and child components.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getContents();
    Style getStyle();
    List<Component> getSiblings();

    /** The plain text of this component and its children, without styles. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return new MutableComponent(""); }
}
