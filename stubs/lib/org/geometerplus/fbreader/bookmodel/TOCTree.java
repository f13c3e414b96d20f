// Stand-in for FBReader's table-of-contents tree (the FBReader engine is not served by any registry and is not
// rebuilt): a node with a text, a reference (the paragraph or page it points to, -1 for none), a parent and children.
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TOCTree {
    private final TOCTree parent;
    private final String text;
    private final int reference;
    private final List<TOCTree> subtrees = new ArrayList<>();

    /** A root, which has no text of its own. */
    public TOCTree() {
        this(null, null, -1);
    }

    /** A node added as the last child of parent. */
    public TOCTree(TOCTree parent, String text, int reference) {
        this.parent = parent;
        this.text = text;
        this.reference = reference;
        if (parent != null) parent.subtrees.add(this);
    }

    public TOCTree getParent() {
        return parent;
    }

    public String getText() {
        return text;
    }

    public int getReference() {
        return reference;
    }

    public boolean hasChildren() {
        return !subtrees.isEmpty();
    }

    public List<TOCTree> subtrees() {
        return Collections.unmodifiableList(subtrees);
    }
}
