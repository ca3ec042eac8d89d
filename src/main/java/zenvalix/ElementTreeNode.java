package zenvalix;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

/**
* Notes-specific tree items that know about their associated JDOM Element.
*/
public class ElementTreeNode extends DefaultMutableTreeNode {
    /**
     * The display name goes to the user object, so toString shows the name. The element is kept
     * alongside it.
     */
    private Element element;
    public ElementTreeNode(Element e, String name) {
        super(name);
        element = e;
    }
    /**
     * returns the element associated with this node
     * @return Element
     */
    Element getElement() {
        return element;
    }
}
