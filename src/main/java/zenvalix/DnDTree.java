/*
 * Shows the notes as a tree of ElementTreeNode items and lets the user move a note under another
 * one by dragging it. A drag starts in dragGestureRecognized, which stores the node and wraps it
 * in a Transfer that carries the node object itself. During the drag, dragOver records the node
 * under the cursor in dropTargetNode, and DnDRenderer outlines that node. The drop handler
 * reinserts the node under the target in the model and reports the move to Notes through drag.
 * Selecting a node records it in shown and children and passes it to Notes.display, and a later
 * label edit of that same node is saved through Notes.editNode.
 */
package zenvalix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
* Notes tree with drag and drop support.
*/

class DnDTree extends JTree implements DragSourceListener,
        DropTargetListener, DragGestureListener, TreeModelListener,
        TreeSelectionListener {

    /**
     * Flavor for a reference to an object in the same JVM, so the transfer carries the tree node
     * itself; it stays null if the flavor cannot be created.
     */
    private DataFlavor local;
    /**
     * Built before the constructor body runs, so its single slot holds null until the constructor
     * stores the created flavor in it.
     */
    private DataFlavor[] supportedFlavors = { local };
    private DragSource dragSource;
    private DropTarget dropTarget;
    /**
     * dropTargetNode is the node under the cursor during a drag and is read by the renderer; both
     * are reset to null when a drag ends.
     */
    private TreeNode dropTargetNode, draggedNode;
    /**
     * Same node as draggedNode, kept typed as an ElementTreeNode and passed to Notes.drag on drop;
     * dragDropEnd does not clear it.
     */
    private ElementTreeNode dragElement;
    private Notes note;
    private int index; // location of node on tree
    private TreeNode shown; // the node last selected and displayed
    private final Zenvalix zenvalix;
    /**
     * Children of the node last selected, or null when that node is a leaf; set by setChildren and
     * returned by getChildren.
     */
    private Enumeration children;
    /**
    * tree drag and drop using the jdom library
    */
    public DnDTree(Notes notes, Zenvalix zenvalix) {
        super.setEditable(true);
        TreeModel model = getModel();
        super.setModel(model);
        model.addTreeModelListener(this);
        addTreeSelectionListener(this);
        note = notes;
        this.zenvalix = zenvalix;
        children = null;
        try {
            local = new DataFlavor(
                    "application/x-java-jvm-local-objectref" );
        }
        catch (ClassNotFoundException cnfe){}
        supportedFlavors[0] = local;
        dropTargetNode = null;
        draggedNode = null;
        dragSource = new DragSource();
        // Recognizes a mouse drag started on this tree, offering only a move, and reports it to
        // dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_MOVE, this);
        // The tree is its own drop target, so drags both start and land here.
        dropTarget = new DropTarget(this, this);
        setCellRenderer(new DnDRenderer());
    }
    /**
     * DragGestureListener
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        Point clickPoint = e.getDragOrigin();
        TreePath path = getPathForLocation(clickPoint.x, clickPoint.y);
        // Drags that start outside any row are ignored.
        if (path == null)
            return;
        ElementTreeNode etn =
                (ElementTreeNode)path.getLastPathComponent();
        // The root cannot be dragged.
        if (etn.isRoot()) {
            path = null;
            return;
        }
		draggedNode = etn;
        dragElement = etn;
		// For the local flavor the Transfer hands back draggedNode itself, so drop receives the
		// same node object that sits in the model.
		Transferable trans = new Transfer(draggedNode);
		dragSource.startDrag(e, Cursor.getDefaultCursor(), trans, this);
	}
	/**
	    * DragSourceListener events
     */
    public void dragDropEnd(DragSourceDropEvent e) {
    	// Clearing both nodes and repainting removes the outline the renderer drew around the last
    	// target.
    	dropTargetNode = null;
        draggedNode = null;
        repaint();
    }
    public void dragEnter(DragSourceDragEvent e) {}
    public void dragExit(DragSourceEvent e) {}
    public void dragOver(DragSourceDragEvent e) {}
    public void dropActionChanged(DragSourceDragEvent e) {}
    /**
     * DropTargetListener events
     */
    public void dragEnter(DropTargetDragEvent e) {
        // Every incoming drag is accepted here; whether the drop goes ahead is decided in drop.
        e.acceptDrag( DnDConstants.ACTION_COPY_OR_MOVE );
    }
    public void dragExit(DropTargetEvent e) {}
    public void dragOver(DropTargetDragEvent e) {
        // remember the node under the cursor so the renderer can outline it
        Point dragPoint = e.getLocation();
        TreePath path = getPathForLocation(dragPoint.x, dragPoint.y);
        if (path == null)
            dropTargetNode = null;
        else
            dropTargetNode = (TreeNode) path.getLastPathComponent();
        repaint();
	}
    public void drop(DropTargetDropEvent e) {
        Point dropPoint = e.getLocation();
        TreePath path = getPathForLocation(dropPoint.x, dropPoint.y);
        // A drop outside any row returns at once.
        if (path == null)
            return;

        boolean dropped = false;
        ElementTreeNode parentNode = null;
        try {
            e.acceptDrop(DnDConstants.ACTION_MOVE);
            MutableTreeNode droppedNode =
                    (MutableTreeNode)e.getTransferable().getTransferData(local);
            // Read before insertion, because inserting moves the node and changes its parent.
            TreeNode parent = droppedNode.getParent();
            DefaultMutableTreeNode dropNode =
                   (DefaultMutableTreeNode)path.getLastPathComponent();
            // Dropping a node onto its current parent is refused and the tree is left unchanged.
            if (parent == dropNode) {
            	e.dropComplete(false);
            	return;
            }
            ((DefaultTreeModel)getModel()).insertNodeInto(droppedNode,
                            dropNode, dropNode.getChildCount() );
            // Reached only when insertNodeInto succeeded, which appended the node as the last
            // child of dropNode after detaching it from its old parent; if dropNode is the node
            // itself or one of its descendants, DefaultMutableTreeNode.insert throws
            // IllegalArgumentException and the catch leaves dropped false.
            dropped = true;
            // insertNodeInto reports only the insertion, not the removal from the old parent.
            ((DefaultTreeModel)getModel()).nodeStructureChanged(parent);
            // Set only on success, so parentNode stays null when the move failed.
            parentNode = (ElementTreeNode)dropNode;
        }
        catch (Exception ex){
            System.out.println("drop problem");
            ex.printStackTrace();
        }
        // Also runs after a failed move, so Notes.drag receives the dragged element together with
        // either its new parent or null.
        note.drag(dragElement, parentNode);
        e.dropComplete(dropped);
    }
    public void dropActionChanged(DropTargetDragEvent e){}
    /**
     * For a label edit the event names the edited node. It is saved only when it is the node last
     * shown, since editNode stores the pane's body with it. The root "Notes" is not stored.
     */
    public void treeNodesChanged(TreeModelEvent e){
        Object[] changed = e.getChildren();
        // Only the first changed child is checked; events that carry no children, such as a change
        // to the root itself, are ignored.
        if (changed == null || changed[0] != shown)
            return;
        note.editNode((ElementTreeNode)shown);
    }
    /**
    * we don't need the following TreeModelListener class methods
    * but TreeModelListener is an interface so must be included
    */
    public void treeNodesInserted(TreeModelEvent e){}
    public void treeNodesRemoved(TreeModelEvent e){}
    public void treeStructureChanged(TreeModelEvent e){}
    /**
     * fired when a user clicks on an item in the tree
    * passes the selected node to display()
    */
    public void valueChanged(TreeSelectionEvent e) {
        // While isActivated(3) is true, the selection is not displayed and a beep sounds instead.
        if (zenvalix.isActivated(3)){
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        TreePath path = e.getPath();
        ElementTreeNode etn = (ElementTreeNode)path.getLastPathComponent();
        TreeNode parent = etn.getParent();
        // If a node not labelled "Notes" has no parent, getIndex throws; the catch then skips
        // setChildren, shown and display, so the previous note stays displayed.
        try {
            // for first node in tree 'Notes'
            // asking for null's getIndex() causes an exception
            if (!etn.toString().equals("Notes"))
                index = parent.getIndex(etn);
            // set children attribute
            setChildren( etn );
            shown = etn;
            note.display(etn);
        }
        catch(NullPointerException ex){/** do nothing. root has no parent*/}
    }
    /**
    * returns an enumeration of children
    */
    Enumeration getChildren() {
        // Null when the last selected node is a leaf or when nothing has been selected yet.
        return children;
    }
    /**
     * adds children enumeration to children object
     * @param etn
     */
    void setChildren( ElementTreeNode etn ) {
        // Leaves get null rather than an empty enumeration.
        if (! etn.isLeaf() ) {
            children = etn.children();
        }
        else
            children = null;
    }
	/**
	 * Carries one object by reference; only the local flavor is offered, and any other flavor is
	 * refused with UnsupportedFlavorException.
	 */
	class Transfer implements Transferable {
    	private Object object;

        Transfer(Object obj) {
            object = obj;
        }
        public Object getTransferData(DataFlavor df) throws
			UnsupportedFlavorException, IOException {
            if(isDataFlavorSupported(df))
                return object;
            else
                throw new UnsupportedFlavorException(df);
        }
        public boolean isDataFlavorSupported(DataFlavor df) {
            return df.equals(local);
        }
        public DataFlavor[] getTransferDataFlavors() {
            return supportedFlavors;
        }
    }

    /**
     * Paints tree cells on white and outlines the current drop target with a one-pixel black
     * rectangle.
     */
    class DnDRenderer extends DefaultTreeCellRenderer {
        private boolean isTargetNode, isTargetNodeLeaf, isLastItem;
        private Insets normalInsets, lastItemInsets;
        int BOTTOM_PAD = 30;
        DnDRenderer() {
            super.setBackgroundNonSelectionColor(Color.WHITE);
            normalInsets = super.getInsets();
            lastItemInsets = new Insets(normalInsets.top, normalInsets.left,
                    normalInsets.bottom + BOTTOM_PAD, normalInsets.right);
        }
        public Component getTreeCellRendererComponent( JTree tree, Object value,
				boolean isSelected,	boolean isExpanded,
				boolean isLeaf, int row, boolean hasFocus) {
            // One renderer paints every row, so these flags are recomputed for each cell and then
            // read by paintComponent when that cell is drawn.
            isTargetNode = (value == dropTargetNode);
            isTargetNodeLeaf = (isTargetNode && ((TreeNode)value).isLeaf());
            boolean showSelected = isSelected & (dropTargetNode == null);
            return super.getTreeCellRendererComponent(tree, value,
                    isSelected, isExpanded, isLeaf, row, hasFocus);
        }
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (isTargetNode) {
                g.setColor(Color.black);
                // Subtracting 1 keeps the right and bottom edges inside the cell; for a 60 by 18
                // cell the rectangle spans x 0 to 59 and y 0 to 17.
                g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
            }
        }
    }
}
