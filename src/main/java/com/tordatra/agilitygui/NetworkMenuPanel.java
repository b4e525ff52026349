/*
 * Shows networks, hubs and remotes as a JTree and lets the user add, edit, remove and pick them
 * through a right-click popup and a shared properties dialog. Selection goes through a custom
 * selection model that accepts only remote and hub nodes, except while a popup is being prepared.
 * Each change of the chosen node is published as a "selectedNode" property change. A right-click
 * stores its target in selectedTreeNodeForPopup and selects it for a moment; closing the popup
 * restores the earlier selection, and each action uses the stored target or falls back to the
 * current selection. Siblings are kept in collated name order, and setModel must run before any
 * method that reads the root through model.
 */
package com.tordatra.agilitygui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationContext;

public class NetworkMenuPanel extends JPanel {

	/**
	 * Loaded once in the constructor and reused by MyRenderer for both the normal and the disabled
	 * look of each network, hub and remote cell.
	 */
	private final Icon networkIcon;
	private final Icon hubIcon;
	private final Icon remoteIcon;

	/**
	 * Option pane of the properties dialog built by addOrEditNetworkNode; the custom OK button's
	 * handler sets its value to close the dialog, so it must exist whenever that button can be
	 * clicked.
	 */
	private JOptionPane opNodeProperties;

	/**
	 * Supplies the root for getRootTreeNode and the search methods, so it must be set with
	 * setModel before nodes are added or searched.
	 */
	protected NetworkTreeModel model;

	/**
	 * Last node reported through the "selectedNode" property; compared by identity, so an event
	 * fires only when the chosen NetworkNodeInfo object changes.
	 */
	private NetworkNodeInfo selectedNode;

	/**
	 * Node that was right-clicked for the popup; each action takes it and sets it to null, so a
	 * later keyboard action falls back to the tree's own selection.
	 */
	private DefaultMutableTreeNode selectedTreeNodeForPopup;

	/**
	 * True from the right-click until the popup closes; it lets the selection model accept any
	 * node and stops selection events from changing selectedNode.
	 */
	private boolean selectingForPopup = false;
	/**
	 * Selection saved at the right-click and put back when the popup closes, so the temporary
	 * popup selection is not left in place.
	 */
	private TreePath[] selectionPathsBeforePopup;

	/** 
	 * Creates new form NetworkMenuPanel
	 */
	public NetworkMenuPanel() {
		// Builds the components first; everything below uses the tree, text fields and popup it
		// creates.
		initComponents();

		networkIcon = Resources.getImageIconResource("networkNode.icon");
		hubIcon = Resources.getImageIconResource("hubNode.icon");
		remoteIcon = Resources.getImageIconResource("remoteNode.icon");

		treeNetworkTree.setCellRenderer(new MyRenderer());

		// Installed before the listener is added, so every later selection, programmatic ones
		// included, is filtered to allowed nodes.
		DefaultTreeSelectionModel tsm = new MyTreeSelectionModel();
		tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		treeNetworkTree.setSelectionModel(tsm);

		treeNetworkTree.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Each selection change becomes at most one "selectedNode" property change; see
		// maybeFireSelectedNodePropertyChange.
		TreeSelectionListener treeListener = new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent ev) {
				maybeFireSelectedNodePropertyChange();
			}
		};
		
		treeNetworkTree.addTreeSelectionListener(treeListener);

		// The Delete key runs the same removal as the popup's remove item, acting on the current
		// selection.
		treeNetworkTree.addKeyListener(
			new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent ev) {
					if (ev.getKeyChar() == KeyEvent.VK_DELETE) {
						removeNode();
					}
				}
			});
		
		// Keeps the dialog's OK button disabled while the name field is empty, updating as the
		// user types.
		tfNodePropertiesName.getDocument().addDocumentListener(
			new DocChangeListener() {
				@Override
				public void update(DocumentEvent evt) {
					updateNodePropertiesOkButtonEnabled();
				}
			});

		// The framework builds this map from the @Action methods of this panel, keyed by method
		// name, so the strings below must match those method names.
		ActionMap actionMap = getApplicationContext().getActionMap(this);

		popupNetworkMenu.add(actionMap.get("getNodeConfig"));
		popupNetworkMenu.add(actionMap.get("editNode"));
		popupNetworkMenu.addSeparator();
		popupNetworkMenu.add(actionMap.get("addRemote"));
		popupNetworkMenu.add(actionMap.get("addHub"));
		popupNetworkMenu.add(actionMap.get("addNetwork"));
		popupNetworkMenu.add(actionMap.get("removeNode"));
	}

	private void updateNodePropertiesOkButtonEnabled() {

		// Empty text disables the button; text of spaces only still enables it, and the name is
		// trimmed only after OK.
		bNodePropertiesOk.setEnabled(!tfNodePropertiesName.getText().isEmpty());
	}

	/**
	 * Reads the tree selection and fires "selectedNode" only if the NetworkNodeInfo differs from
	 * the last one reported. It does nothing while a popup selection is in progress, because that
	 * selection is temporary and is undone when the popup closes.
	 */
	private void maybeFireSelectedNodePropertyChange() {
		
		if (selectingForPopup) {
			return;
		}
		
		DefaultMutableTreeNode tn = getSelectedTreeNode();
		
		NetworkNodeInfo nni = getNetworkNodeInfo(tn);
		
		// Identity comparison: selecting the same node again, or going from no node to no node,
		// fires nothing.
		if (nni == selectedNode) {
			return;
		}
		
		NetworkNodeInfo prevSelectedNode = selectedNode;
		
		selectedNode = nni;
		
		firePropertyChange("selectedNode", prevSelectedNode, nni);	
	}

	/**
	 * Gives the node's user object only if it is a NetworkNodeInfo; a null tree node, or one
	 * holding another object such as the plain "root" string the generated model starts with,
	 * gives null.
	 */
	public static NetworkNodeInfo getNetworkNodeInfo(DefaultMutableTreeNode tn) {
		
		if (tn == null) {
			return null;
		}
		
		if (!(tn.getUserObject() instanceof NetworkNodeInfo)) {
			return null;
		}
		
		return (NetworkNodeInfo)tn.getUserObject();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		treeNetworkTree.setEnabled(enabled);
		
		// Changing the row height to 1 and back to 0 makes the tree recompute its variable row
		// sizes and repaint every row, so cells are drawn again in the new enabled state.
		treeNetworkTree.setRowHeight(1);
		
		treeNetworkTree.setRowHeight(0);
	}

	private ApplicationContext getApplicationContext() {
		// Taken from the application singleton, so a running framework Application must exist
		// before the panel is built.
		return org.jdesktop.application.Application.getInstance().
				getContext();
	}

	private DefaultMutableTreeNode getSelectedTreeNode() {
			
		// With single selection this path is the only one; its last component is the chosen node,
		// or null when nothing is selected.
		TreePath path = treeNetworkTree.getSelectionPath();

		if (path == null) {
			return null;
		}

		return (DefaultMutableTreeNode)path.getLastPathComponent();
	}

	private DefaultMutableTreeNode getRootTreeNode() {

		return (DefaultMutableTreeNode)model.getTreeModel().getRoot();
	}

	public NetworkNodeInfo getSelectedNode() {
	
		return selectedNode;
	}
	
	/**
	 * Writes the name straight into the shared NetworkNodeInfo and repaints its cells; an equal
	 * name is a no-op. Unlike editNode, this does not move the node to its new sort position.
	 */
	public void setNetworkNodeName(NetworkNodeInfo nni, String name) {
	
		if (name.equals(nni.name)) {
			return;
		}

		nni.name = name;

		networkNodeChanged(nni);
	}

	public void setNetworkNodeAddress(NetworkNodeInfo nni, String address) {
	
		// Null-safe comparison: null against null counts as equal, so clearing an already empty
		// address does nothing.
		if (address == null ? nni.connectAddress == null :
			address.equals(nni.connectAddress)) {

			return;
		}

		nni.connectAddress = address;

		networkNodeChanged(nni);
	}

	/**
	 * Walks every node breadth-first and notifies the model for each one holding this exact
	 * object, so the renderer redraws its label.
	 */
	public void networkNodeChanged(NetworkNodeInfo nni) {
	
		DefaultTreeModel tm = (DefaultTreeModel)treeNetworkTree.getModel();
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tm.getRoot();
			
		Enumeration tne = root.breadthFirstEnumeration();

		while (tne.hasMoreElements()) {

			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tne.nextElement();

			if (tn.getUserObject() == nni) {
				tm.nodeChanged(tn);
			}
		}
	}

	/**
	 * Adds a node of the given type under the proper parent once the user fills in the dialog. The
	 * start node is the right-click target, else the current selection, and the loop climbs to the
	 * nearest node (itself included) whose type ordinal is one below the new type's. For example,
	 * adding a remote with a remote selected climbs to that remote's hub. Networks always go under
	 * the root.
	 */
	public void addNode(NetworkNodeInfo.NodeType nodeType) {

		DefaultMutableTreeNode tn = selectedTreeNodeForPopup;

		// Cleared here so a later action does not reuse this right-click target.
		selectedTreeNodeForPopup = null;

		if (tn == null) {
			tn = getSelectedTreeNode();
		}

		if (nodeType != NetworkNodeInfo.NodeType.NETWORK) {

			if (tn == null) {
				return;
			}

			do {
				NetworkNodeInfo info = (NetworkNodeInfo)tn.getUserObject();

				if (info.nodeType.ordinal() == nodeType.ordinal() - 1) {
					break;
				}

				tn = (DefaultMutableTreeNode)tn.getParent();

				// Passed the root without finding a suitable parent, so nothing is added.
				if (tn == null) {
					return;
				}
			} while (true);

		} else {

			tn = getRootTreeNode();
		}

		String toWhat = null;
		String addingWhat = null;
		// Picks the prompt wording; a type outside these three stops the add.
		switch(nodeType) {
		case REMOTE:
			addingWhat = "remote";
			toWhat = "hub";
			break;
		case HUB:
			addingWhat = "hub";
			toWhat = "network";
			break;
		case NETWORK:
			addingWhat = "network";
			break;
		default:
			return;
		}
		NetworkNodeInfo parentInfo = getNetworkNodeInfo(tn);

		// For a hub added to a network named Lab, the prompt reads: Adding a hub to the "Lab"
		// network:
		String prompt = String.format("Adding a %s", addingWhat);

		if (toWhat != null) {
			prompt += String.format(" to the \"%s\" %s",
				parentInfo.getName(), toWhat);
		}
		prompt += ":";

		// Starts with an empty name, so any accepted name counts as a change and the dialog
		// returns true.
		NetworkNodeInfo nni = new NetworkNodeInfo("", nodeType);

		// False means the user cancelled or left both fields unchanged, and no tree node is
		// created.
		if (!addOrEditNetworkNode(nni, prompt, true)) {
			return;
		}

		DefaultMutableTreeNode child = new DefaultMutableTreeNode(nni);

		insertTreeNodeInOrder(tn, child);
	}

	/**
	 * Files a discovered radio under placeholder "Unknown" nodes unless some node already has its
	 * address. Hubs go straight into the "Unknown" network; remotes go into an "Unknown" hub,
	 * created inside that network if no hub of that name exists anywhere. Both placeholder lookups
	 * ignore case and search the whole tree.
	 */
	public void addFoundNode(String name, String address, boolean hub) {

		DefaultMutableTreeNode tnFound = findNodeByAddress(address);
		NetworkNodeInfo nni = getNetworkNodeInfo(tnFound);
		if (nni != null) {
			return;	// Might be in a different network
		}

		DefaultMutableTreeNode tnNetwork = findNodeByName("Unknown", 
			NetworkNodeInfo.NodeType.NETWORK);

		if (tnNetwork == null) {
			nni = new NetworkNodeInfo("Unknown",
				NetworkNodeInfo.NodeType.NETWORK, null);		

			tnNetwork = new DefaultMutableTreeNode(nni);
			insertTreeNodeInOrder(getRootTreeNode(), tnNetwork);
		}

		if (hub) {
			nni = new NetworkNodeInfo(name,
				NetworkNodeInfo.NodeType.HUB, address);

			tnFound = new DefaultMutableTreeNode(nni);
			insertTreeNodeInOrder(tnNetwork, tnFound);
			return;
		}

		// Put the remote node into the unknown hub

		DefaultMutableTreeNode tnHub = findNodeByName("Unknown",
			NetworkNodeInfo.NodeType.HUB);

		if (tnHub == null) {
			nni = new NetworkNodeInfo("Unknown", NetworkNodeInfo.NodeType.HUB,
				null);

			tnHub = new DefaultMutableTreeNode(nni);
			insertTreeNodeInOrder(tnNetwork, tnHub);
		}

		nni = new NetworkNodeInfo(name, NetworkNodeInfo.NodeType.REMOTE,
			address);

		DefaultMutableTreeNode child = new DefaultMutableTreeNode(nni);

		insertTreeNodeInOrder(tnHub, child);
	}

	/**
	 * Uses the post-order depth-first walk, so children are visited before their parents and a
	 * deeper match on a branch is returned before a shallower one.
	 */
	private DefaultMutableTreeNode findFirstNodeOfType(
		NetworkNodeInfo.NodeType kind) {

		Enumeration e = getRootTreeNode().depthFirstEnumeration();

		while (e.hasMoreElements()) {

			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();

			NetworkNodeInfo nni = getNetworkNodeInfo(tn);

			if (nni.getNodeType() == kind) {
				return tn;
			}
		}

		return null;
	}

	/**
	 * Fills the shared properties panel from the node, shows it in a modal dialog and, on OK,
	 * writes the trimmed values back into the same NetworkNodeInfo. Returns true only if OK was
	 * pressed and the name or the address changed; an empty address is stored as null.
	 */
	private boolean addOrEditNetworkNode(NetworkNodeInfo nni, String message,
		boolean adding) {

		String nodeName = nni.getName();
		String nodeAddress = nni.getConnectAddress();
		if (nodeAddress == null) {
			nodeAddress = "";
		}

		tfNodePropertiesName.setText(nodeName);
		tfNodePropertiesAddress.setText(nodeAddress);

		updateNodePropertiesOkButtonEnabled();
		// Only remotes and hubs have a connect address to edit; for other types the field is shown
		// but disabled.
		tfNodePropertiesAddress.setEnabled(
			nni.getNodeType() == NetworkNodeInfo.NodeType.REMOTE ||
			nni.getNodeType() == NetworkNodeInfo.NodeType.HUB);

		String title;

		if (adding) {
			title = "Add a node";
			bNodePropertiesOk.setText("Add");
		} else {
			title = "Node properties";
			bNodePropertiesOk.setText("Save");
		}

		labelNodePropertiesMessage.setText(message);

		// The real OK button is passed as an option so it keeps the enabled state set by the name
		// field; its handler sets this button as the pane's value, which closes the dialog.
		Object[] options = {bNodePropertiesOk, "Cancel"};

		opNodeProperties = new JOptionPane(panelNodeProperties,
			JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
			null, options, options[0]);

		JDialog dialog = opNodeProperties.createDialog(this, title);

		dialog.addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					super.windowOpened(e);

					// This gives focus to the node name text field

					tfNodePropertiesName.requestFocusInWindow();
				}
			});

		// Blocks here until the dialog closes, because the dialog from createDialog is modal.
		dialog.setVisible(true);	// Show the dialog
		dialog.dispose();

		// Closing the window or pressing Cancel leaves a different value, so nothing is written
		// back.
		if (opNodeProperties.getValue() != options[0]) {

			return false;
		}

		nodeName = tfNodePropertiesName.getText().trim();
		nodeAddress = tfNodePropertiesAddress.getText().trim();
		if (nodeAddress.isEmpty()) {
			nodeAddress = null;
		}

		boolean nameChanged = !nodeName.equals(nni.getName());
		// Null-safe check: a blank field, stored as null, against an existing address counts as a
		// change.
		boolean addressChanged = nodeAddress == null ? nni.getConnectAddress() != null :
			!nodeAddress.equals(nni.getConnectAddress());

		nni.setName(nodeName);
		nni.setConnectAddress(nodeAddress);

		return nameChanged || addressChanged;
	}

	/**
	 * Inserts child under tn before the first sibling whose name sorts after it with an English
	 * collator, so equal names go after the existing ones. With children Alpha and Delta,
	 * inserting Charlie stops at index 1. Siblings without a NetworkNodeInfo are skipped in the
	 * comparison.
	 */
	private void insertTreeNodeInOrder(DefaultMutableTreeNode tn,
		DefaultMutableTreeNode child) {

		String nodeName = getNetworkNodeInfo(child).getName();
		
		Collator collator = Collator.getInstance(Locale.ENGLISH);
		
		int i;
		
		for (i = 0; i < tn.getChildCount(); ++i) {
			
			NetworkNodeInfo nni = getNetworkNodeInfo(
				(DefaultMutableTreeNode)tn.getChildAt(i));
			
			if (nni != null) {
				if (collator.compare(nni.getName(), nodeName) > 0) {
					break;
				}
			}
		}

		DefaultTreeModel tm = (DefaultTreeModel)treeNetworkTree.getModel();

		// Inserting through the model, not the node, sends the insert event the tree needs to show
		// the new row.
		tm.insertNodeInto(child, tn, i);

		// When the root gets its first child, the whole root subtree is refreshed so the tree
		// shows the new child.
		if (tn.isRoot() && tn.getChildCount() == 1) {

			tm.nodeStructureChanged(tn);
		}
	}

	/**
	 * Selects the target node so listeners receive "selectedNode" for it, even when it is already
	 * the chosen node.
	 */
	@Action
	public void getNodeConfig() {

		DefaultMutableTreeNode tn = selectedTreeNodeForPopup;
		selectedTreeNodeForPopup = null;

		if (tn == null) {
			tn = getSelectedTreeNode();
		}

		if (tn == null) {
			return;
		}

		if (tn.getUserObject() == selectedNode) {

			// Make sure the selection changed in treeNetworkTree actually
			// causes a change of selection... that's what we want
			
			treeNetworkTree.clearSelection();
			
			// Reports the cleared selection, so selectedNode becomes null and the reselection
			// below differs from it.
			maybeFireSelectedNodePropertyChange();
		}
		
		// The selection model accepts this only for remotes and hubs, or during a popup, and those
		// are the nodes this action is enabled for.
		treeNetworkTree.setSelectionPath(new TreePath(tn.getPath()));
		
		maybeFireSelectedNodePropertyChange();
	}

	@Action
	public void addNetwork() {
		addNode(NetworkNodeInfo.NodeType.NETWORK);
	}

	@Action
	public void addHub() {
		addNode(NetworkNodeInfo.NodeType.HUB);
	}

	@Action
	public void addRemote() {
		addNode(NetworkNodeInfo.NodeType.REMOTE);
	}

	/**
	 * Asks for confirmation and then removes the node with its whole subtree; the root type and
	 * nodes without a NetworkNodeInfo are never removed.
	 */
	@Action()
	public void removeNode() {
		DefaultTreeModel tm = (DefaultTreeModel)treeNetworkTree.getModel();
		
		DefaultMutableTreeNode tn = selectedTreeNodeForPopup;

		selectedTreeNodeForPopup = null;

		if (tn == null)	{
			tn = getSelectedTreeNode();
		}

		if (tn == null) {
			return;	// no selection
		}

		NetworkNodeInfo nni = getNetworkNodeInfo(tn);

		if (nni == null || nni.getNodeType() == NetworkNodeInfo.NodeType.ROOT) {
			return;
		}

		tfNodePropertiesAddress.setEnabled(
			nni.getNodeType() == NetworkNodeInfo.NodeType.REMOTE ||
			nni.getNodeType() == NetworkNodeInfo.NodeType.HUB);

		String text = String.format("Are you sure you want to delete the %s\n" +
			"\"%s\"?", nni.getNodeType().toString().toLowerCase(), nni.toString());

		int choice = JOptionPane.showConfirmDialog(this, text, "Really?",
			JOptionPane.YES_NO_OPTION);

		if (choice != JOptionPane.YES_OPTION) {
			return;
		}

		// Removal goes through the model so the tree is notified and drops the row.
		tm.removeNodeFromParent(tn);
	}

	/**
	 * Opens the properties dialog for the target node, then repaints it, re-sorts it and reports
	 * it again as needed.
	 */
	@Action
	public void editNode() {

		DefaultMutableTreeNode tn = selectedTreeNodeForPopup;

		selectedTreeNodeForPopup = null;

		if (tn == null)	{
			tn = getSelectedTreeNode();
		}

		if (tn == null) {
			return;	// no selection
		}

		NetworkNodeInfo nni = getNetworkNodeInfo(tn);

		String nodeName = nni.getName();

		boolean nodeChanged = addOrEditNetworkNode(nni, "Node properties", false);

		DefaultTreeModel tm = (DefaultTreeModel)treeNetworkTree.getModel();

		// Compared against the name saved before the dialog, because addOrEditNetworkNode writes
		// into the same object.
		boolean nameChanged = !nodeName.equals(nni.getName());

		if (nodeChanged) {
			tm.nodeChanged(tn);
		}

		// A new name can change the sort position, so the node is taken out and reinserted in
		// order; its children move with it.
		if (nameChanged) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tn.getParent();

			tm.removeNodeFromParent(tn);

			insertTreeNodeInOrder(parent, tn);

			tm.nodeStructureChanged(parent);
		}
		
		if (nodeChanged)
		{
			// Make sure the selection changed in treeNetworkTree actually
			// causes a change of selection... that's what we want

			treeNetworkTree.clearSelection();
			
			// Reports the change to null so listeners drop any details they read before the edit.
			maybeFireSelectedNodePropertyChange();
		}
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        popupNetworkMenu = new javax.swing.JPopupMenu();
        panelNodeProperties = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        tfNodePropertiesName = new javax.swing.JTextField();
        tfNodePropertiesAddress = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        labelNodePropertiesMessage = new javax.swing.JLabel();
        bNodePropertiesOk = new javax.swing.JButton();
        scrollPaneNetworkTree = new javax.swing.JScrollPane();
        treeNetworkTree = new javax.swing.JTree();

        ResourceBundle bundle = ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle");
        jButton1.setText(bundle.getString("NetworkMenuPanel.editNode.Action.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        popupNetworkMenu.setName("popupNetworkMenu"); // NOI18N
        // The popup's visibility events drive the restore of the selection saved at the
        // right-click.
        popupNetworkMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
                popupNetworkMenuPopupMenuCanceled(evt);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                popupNetworkMenuPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                popupNetworkMenuPopupMenuWillBecomeVisible(evt);
            }
        });

        panelNodeProperties.setName("panelNodeProperties"); // NOI18N

        jLabel1.setText(bundle.getString("NetworkMenuPanel.jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        tfNodePropertiesName.setText(bundle.getString("NetworkMenuPanel.tfNodePropertiesName.text")); // NOI18N
        tfNodePropertiesName.setName("tfNodePropertiesName"); // NOI18N

        tfNodePropertiesAddress.setText(bundle.getString("NetworkMenuPanel.tfNodePropertiesAddress.text")); // NOI18N
        tfNodePropertiesAddress.setName("tfNodePropertiesAddress"); // NOI18N

        jLabel2.setText(bundle.getString("NetworkMenuPanel.jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        labelNodePropertiesMessage.setText(bundle.getString("NetworkMenuPanel.labelNodePropertiesMessage.text")); // NOI18N
        labelNodePropertiesMessage.setName("labelNodePropertiesMessage"); // NOI18N

        javax.swing.GroupLayout panelNodePropertiesLayout = new javax.swing.GroupLayout(panelNodeProperties);
        panelNodeProperties.setLayout(panelNodePropertiesLayout);
        panelNodePropertiesLayout.setHorizontalGroup(
            panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(labelNodePropertiesMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
            .addGroup(panelNodePropertiesLayout.createSequentialGroup()
                .addGroup(panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tfNodePropertiesName, javax.swing.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE)
                    .addComponent(tfNodePropertiesAddress, javax.swing.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE)))
        );
        panelNodePropertiesLayout.setVerticalGroup(
            panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelNodePropertiesLayout.createSequentialGroup()
                .addComponent(labelNodePropertiesMessage)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tfNodePropertiesName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelNodePropertiesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tfNodePropertiesAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)))
        );

        bNodePropertiesOk.setText(bundle.getString("NetworkMenuPanel.bNodePropertiesOk.text")); // NOI18N
        bNodePropertiesOk.setName("bNodePropertiesOk"); // NOI18N
        // Sets the option pane's value, which closes the dialog built in addOrEditNetworkNode.
        bNodePropertiesOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bNodePropertiesOkActionPerformed(evt);
            }
        });

        setName("Form"); // NOI18N
        setLayout(new java.awt.BorderLayout());

        scrollPaneNetworkTree.setName("scrollPaneNetworkTree"); // NOI18N

        // Placeholder model with a plain string root; setModel replaces it.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("root");
        treeNetworkTree.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        treeNetworkTree.setName("treeNetworkTree"); // NOI18N
        // A row height of 0 lets the renderer decide each row's height.
        treeNetworkTree.setRowHeight(0);
        // Only collapse is checked; see treeNetworkTreeTreeWillCollapse.
        treeNetworkTree.addTreeWillExpandListener(new javax.swing.event.TreeWillExpandListener() {
            public void treeWillCollapse(javax.swing.event.TreeExpansionEvent evt) throws javax.swing.tree.ExpandVetoException {
                treeNetworkTreeTreeWillCollapse(evt);
            }
            public void treeWillExpand(javax.swing.event.TreeExpansionEvent evt) throws javax.swing.tree.ExpandVetoException {
            }
        });
        // Press and release both go to the same handler because platforms differ in which of the
        // two reports the popup trigger.
        treeNetworkTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                treeNetworkTreeMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                treeNetworkTreeMousePressed(evt);
            }
        });
        scrollPaneNetworkTree.setViewportView(treeNetworkTree);

        add(scrollPaneNetworkTree, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * On a popup trigger, selects the row under the mouse for a moment and shows the popup for it.
	 */
	private void treeNetworkTreeMousePressed(MouseEvent evt) {
		
		if (evt.isPopupTrigger()) {
			// Gives -1 when the click is not over a row.
			int row = treeNetworkTree.getRowForLocation(evt.getX(), evt.getY());
			
			// Set before selecting so the selection model accepts networks too and no
			// "selectedNode" event fires for this temporary selection.
			selectingForPopup = true;
			
			selectionPathsBeforePopup = treeNetworkTree.getSelectionPaths();
			
			treeNetworkTree.setSelectionRow(row);
			
			DefaultMutableTreeNode tn = getSelectedTreeNode();
			
			selectedTreeNodeForPopup = tn;

			// Enables only the actions that fit this node before the menu appears.
			updateActionEnables(tn);

			popupNetworkMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	/**
	 * Vetoes collapsing the top node, found by having no parent, so the tree always stays open at
	 * its top level.
	 */
	private void treeNetworkTreeTreeWillCollapse(TreeExpansionEvent evt)
		throws ExpandVetoException {

		DefaultMutableTreeNode tn =
			(DefaultMutableTreeNode)evt.getPath().getLastPathComponent();

		// Don't allow the root node to collapse
		
		if (tn.getParent() == null) {
			throw new ExpandVetoException(evt);
		}
	}

	/**
	 * Puts back the selection saved at the right-click and fires "selectedNode" only if that gives
	 * a different node than the last one reported. The flag stays set during the restore so the
	 * tree listener does not fire part-way, and the change is checked once here.
	 */
	private void popupNetworkMenuPopupMenuWillBecomeInvisible(PopupMenuEvent evt) {
		
		// Make sure that the selection didn't change (by default the
		// current selection may follow the right-click selection)
		treeNetworkTree.clearSelection();
		
		// Null when nothing was selected before the popup, which leaves the selection empty.
		if (selectionPathsBeforePopup != null) {
			treeNetworkTree.setSelectionPaths(selectionPathsBeforePopup);
		}
		
		NetworkNodeInfo nni = getNetworkNodeInfo(getSelectedTreeNode());
		
		if (nni != selectedNode) {
			
			NetworkNodeInfo prevSelectedNode = selectedNode;
			selectedNode = nni;
			
			firePropertyChange("selectedNode", prevSelectedNode, nni);
		}
		
		selectingForPopup = false;
	}

	private void popupNetworkMenuPopupMenuCanceled(PopupMenuEvent evt) {

		// Drops the popup target so a later Delete key or menu action works on the tree selection
		// instead.
		selectedTreeNodeForPopup = null;
	}

	private void bNodePropertiesOkActionPerformed(ActionEvent evt) {

		opNodeProperties.setValue(bNodePropertiesOk);
	}

	private void popupNetworkMenuPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
		
	}

	public NetworkTreeModel getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(NetworkTreeModel model) {

		// The tree's model is swapped before the wrapper is stored; both must point at the same
		// tree model, because the search methods read model while edits go through the tree's
		// model.
		treeNetworkTree.setModel(model.getTreeModel());
		
		this.model = model;
	}

	/**
	 * Sets the popup actions for a right-clicked node. addNetwork is always on; removeNode and
	 * editNode are on for any node except the root type. addHub is on for networks, hubs and
	 * remotes, and addRemote and getNodeConfig for hubs and remotes. A click on empty space leaves
	 * only addNetwork enabled.
	 */
	private void updateActionEnables(DefaultMutableTreeNode tn) {
		
		ActionMap actionMap = getApplicationContext().getActionMap(this);

		actionMap.get("addNetwork").setEnabled(true); // Always

		actionMap.get("getNodeConfig").setEnabled(false);
		actionMap.get("addRemote").setEnabled(false);
		actionMap.get("addHub").setEnabled(false);
		actionMap.get("removeNode").setEnabled(false);
		actionMap.get("editNode").setEnabled(false);

		if (tn == null) {
			return;
		}

		NetworkNodeInfo nni = getNetworkNodeInfo(tn);

		if (nni == null || nni.getNodeType() == NetworkNodeInfo.NodeType.ROOT) {
			return;
		}

		actionMap.get("removeNode").setEnabled(true);
		actionMap.get("editNode").setEnabled(true);

		switch(nni.getNodeType()) {
		case REMOTE:
			actionMap.get("addRemote").setEnabled(true);
			actionMap.get("addHub").setEnabled(true);
			actionMap.get("getNodeConfig").setEnabled(true);
			break;
		case HUB:
			actionMap.get("addRemote").setEnabled(true);
			actionMap.get("addHub").setEnabled(true);
			actionMap.get("getNodeConfig").setEnabled(true);
			break;
		case NETWORK:
			actionMap.get("addHub").setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Captures which rows are expanded and the selected node as a list of names from the top level
	 * downward, without the root.
	 */
	public NetworkMenuSelectionState getSelectionState() {
		
		NetworkMenuSelectionState selectionState = new NetworkMenuSelectionState();
		
		ArrayList<Integer> rows = new ArrayList<>();
		
		int rowCount = treeNetworkTree.getRowCount();
		
		for (int i = 0; i < rowCount; ++i) {
			// Indices are collected top-down under the current expansion, so they stay valid when
			// replayed in the same order on the same tree.
			if (treeNetworkTree.isExpanded(i)) {
				rows.add(i);
			}
		}
		
		Integer[] expansionState = new Integer[rows.size()];
		
		selectionState.setExpansionState(rows.toArray(expansionState));
		
		ArrayList<String> namePath = new ArrayList<String>();
		
		TreePath path = treeNetworkTree.getSelectionPath();
		if (path != null) {

			for (Object obj : path.getPath()) {
			
				DefaultMutableTreeNode tn = (DefaultMutableTreeNode)obj;
				if (!tn.isRoot()) {
					NetworkNodeInfo nni = getNetworkNodeInfo(tn);

					namePath.add(nni.getName());
				}
			}
		}
		
		String[] selectionPath = new String[namePath.size()];
		
		selectionState.setSelectionPath(namePath.toArray(selectionPath));
		
		return selectionState;
	}
	
	/**
	 * Replays the expansion in stored order, then finds the selection by matching names level by
	 * level, case-sensitively.
	 */
	public void setSelectionState(NetworkMenuSelectionState selectionState) {
		
		Integer[] rows = selectionState.getExpansionState();
		
		// Ascending order matters: expanding row 0 first shifts the later rows exactly as they
		// were when row 2, say, was recorded.
		for (int i : rows) {
			treeNetworkTree.expandRow(i);
		}
		
		String[] namePath = selectionState.getSelectionPath();
		DefaultTreeModel tm = (DefaultTreeModel)treeNetworkTree.getModel();
		
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tm.getRoot();
		
		for (String name : namePath) {
			Enumeration e = tn.children();

			tn = null;

			while (e.hasMoreElements()) {
				
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)e.nextElement();
				
				NetworkNodeInfo nni = getNetworkNodeInfo(child);
				
				if (nni.getName().equals(name)) {
					tn = child;
					break;
				}
			}
			
			// A name missing at some level stops the walk and leaves tn null, so the current
			// selection is kept.
			if (tn == null) {
				break;
			}
		}
		
		// An empty name path leaves tn at the root, which the selection model rejects unless the
		// root's node is a remote or hub.
		if (tn != null) {
			treeNetworkTree.setSelectionPath(new TreePath(tn.getPath()));
		}
	}

	/**
	 * Selects the node with that address, ignoring case, and reports the change; an unknown or
	 * null address clears the selection and returns false.
	 */
	public boolean selectNodeByAddress(String address) {

		DefaultMutableTreeNode tn = findNodeByAddress(address);

		if (tn == null) {
			treeNetworkTree.clearSelection();
			maybeFireSelectedNodePropertyChange();
			return false;
		}

		treeNetworkTree.setSelectionPath(new TreePath(tn.getPath()));

		maybeFireSelectedNodePropertyChange();

		return true;
	}

	/**
	 * Post-order depth-first walk giving the first node whose connect address equals the given one
	 * ignoring case; nodes with no address never match.
	 */
	public DefaultMutableTreeNode findNodeByAddress(String address) {

		if (address == null) {
			return null;
		}

		Enumeration e = getRootTreeNode().depthFirstEnumeration();

		while (e.hasMoreElements()) {

			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();

			NetworkNodeInfo nni = getNetworkNodeInfo(tn);

			if (address.equalsIgnoreCase(nni.connectAddress)) {
				return tn;
			}
		}

		return null;
	}

	/**
	 * Same walk as findNodeByAddress, matching both the type and the name ignoring case; when
	 * names repeat, the first match in walk order is returned.
	 */
	public DefaultMutableTreeNode findNodeByName(String name,
		NetworkNodeInfo.NodeType nodeType) {

		Enumeration e = getRootTreeNode().depthFirstEnumeration();

		while (e.hasMoreElements()) {

			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();

			NetworkNodeInfo nni = getNetworkNodeInfo(tn);

			if (nni.nodeType == nodeType && nni.name.equalsIgnoreCase(name)) {
				return tn;
			}
		}

		return null;
	}
	
	// Declare mappings from tree nodes to icons for all tree nodes.
	private class MyRenderer extends DefaultTreeCellRenderer {

		/**
		 * Lets the default renderer set text and colours, then swaps in the icon and tooltip for
		 * the node's type.
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
		    boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded,
				leaf,row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

			NetworkNodeInfo nni = getNetworkNodeInfo(node);

			// Cells without a NetworkNodeInfo keep what the default renderer set.
			if (nni == null) {
				return this;
			}

			switch (nni.getNodeType()) {
			case REMOTE:
				setIcon(remoteIcon);
				// Using the same icon when disabled keeps the icons unchanged while the tree is
				// disabled.
				setDisabledIcon(remoteIcon);
				setToolTipText("This radio is a remote.");
				break;
			case HUB:
				setIcon(hubIcon);
				setDisabledIcon(hubIcon);
				setToolTipText("This radio is a hub.");
				break;
			case NETWORK:
				setIcon(networkIcon);
				setDisabledIcon(networkIcon);
				setToolTipText("Network");
				break;
			default:
				setIcon(null);
				setDisabledIcon(null);
				break;
			}

			return this;
		}
	}
	
	/**
	 * An extension of DefaultTreeSelectionModel that ensures that a selection
	 * will only be made on remote or hub nodes.  When selecting other nodes,
	 * the selection is ignored instead, unless the selection is made for a
	 * popup menu.
	 */
	public class MyTreeSelectionModel extends DefaultTreeSelectionModel {

		/**
		 * In a copy of the array, disallowed paths are replaced with null rather than removed
		 * before the default model handles it.
		 */
		@Override
		public void addSelectionPaths(TreePath[] paths) {

			// Copy the array so the caller's array isn't modified

			paths = paths.clone();

			// Ensure that only allowed node can be selected

			for (int i = 0; i < paths.length; ++i) {
				if (paths[i] != null && !selectionAllowed(paths[i])) {
					paths[i] = null;
				}
			}

			super.addSelectionPaths(paths);
		}

		@Override
		public void addSelectionPath(TreePath path) {
			
			// A disallowed single path is ignored, and the previous selection stays as it was.
			if (path != null && selectionAllowed(path)) {
				super.addSelectionPath(path);
			}
		}

		@Override
		public void setSelectionPaths(TreePath[] paths) {

			// Copy the array so the caller's array isn't modified
			paths = paths.clone();

			// Ensure that only allowed node can be selected

			for (int i = 0; i < paths.length; ++i) {
				if (paths[i] != null && !selectionAllowed(paths[i])) {
					paths[i] = null;
				}
			}

			super.setSelectionPaths(paths);
		}

		@Override
		public void setSelectionPath(TreePath path) {
			
			if (path != null && selectionAllowed(path)) {
				super.setSelectionPath(path);
			}
		}

		// Only selection of radios allowed unless this is a selection based on
		// a right-click popup (that's what selectingForPopup is for)
		
		private boolean selectionAllowed(TreePath treePath) {

			DefaultMutableTreeNode tn =
				(DefaultMutableTreeNode)treePath.getLastPathComponent();

			NetworkNodeInfo nni = NetworkMenuPanel.getNetworkNodeInfo(tn);

			// Nodes without a NetworkNodeInfo, such as a plain string root, are never selectable.
			if (nni == null) {
				return false;
			}
			
			return selectingForPopup ||
				nni.getNodeType() == NetworkNodeInfo.NodeType.REMOTE ||
				nni.getNodeType() == NetworkNodeInfo.NodeType.HUB;
		}
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bNodePropertiesOk;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel labelNodePropertiesMessage;
    private javax.swing.JPanel panelNodeProperties;
    private javax.swing.JPopupMenu popupNetworkMenu;
    private javax.swing.JScrollPane scrollPaneNetworkTree;
    private javax.swing.JTextField tfNodePropertiesAddress;
    private javax.swing.JTextField tfNodePropertiesName;
    private javax.swing.JTree treeNetworkTree;
    // End of variables declaration//GEN-END:variables
}
