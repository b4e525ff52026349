package com.tordatra.agilitygui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.LocalStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object holds the network tree for the main window's
 * network menu, and loads and saves it in local storage.
 */
public class NetworkTreeModel
{
    final Logger logger = LoggerFactory.getLogger(NetworkTreeModel.class);
    private static final String NETWORK_TREE_FILE_NAME = "NetworkTree.xml";

    // Tree model built on the network tree root node.
    protected TreeModel treeModel;

    /**
     * Initialize a new network panel, loading persisted
     * state from saved file if possible.
     */
    public NetworkTreeModel()
    {
        // The tree is loaded from local storage. When nothing is saved or loading fails, the
        // default tree is used.
        super();
        networkTreeRootNode = loadNetworkTree();
        if (networkTreeRootNode == null)
        {
            System.err.println("Network tree state file not found.  Using default tree.");
            networkTreeRootNode = createDefaultNetworkTree();
        }
        treeModel = new DefaultTreeModel(networkTreeRootNode);
    }
    
	public TreeModel getTreeModel()
	{
		return treeModel;
	}

    /**
     * Save a new network tree in XML form.
     */
    private void saveNetworkTree(DefaultMutableTreeNode root)
    {
        // Set ids and parent ids on all of the nodes.
        HashMap<Integer, NetworkNodeInfo> nodeMap = 
                new HashMap<Integer, NetworkNodeInfo>();
        // Breadth-first order numbers every parent before its children. That way xp.getNodeId()
        // already holds the new id when a child reads it.
        Enumeration tne = root.breadthFirstEnumeration();
        for (int i = 1; tne.hasMoreElements(); i++) {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tne.nextElement();
            NetworkNodeInfo x = (NetworkNodeInfo) tn.getUserObject();
            DefaultMutableTreeNode tnp = (DefaultMutableTreeNode) tn.getParent();
            if (tnp != null) {
                // Add ID from parent to current item.
                NetworkNodeInfo xp = (NetworkNodeInfo) tnp.getUserObject();
                x.setParentId(xp.getNodeId());
            }
            // The root gets id 1 and its parent id is left untouched. Loading expects the root
            // alone to have parent id 0.
            x.setNodeId(i);
            nodeMap.put(i, x);
        }
        
        // Wrap and save.
        LocalStorage localStorage = getLocalStorage();
        try {
            localStorage.save(nodeMap, NETWORK_TREE_FILE_NAME);
        } catch (IOException ex) {
        	logger.error("Failed to load network tree node map:", ex);
        }
    }
    
    /**
     * Load a persisted network tree in XML form.
     */
    private DefaultMutableTreeNode loadNetworkTree()
    {
        // Wrap and load.
        LocalStorage localStorage = getLocalStorage();
        HashMap<Integer, NetworkNodeInfo> nodeMap;
        try {
            @SuppressWarnings("unchecked")
			HashMap<Integer, NetworkNodeInfo> o = 
                (HashMap<Integer, NetworkNodeInfo>) localStorage.load(NETWORK_TREE_FILE_NAME);
            nodeMap = o;
        }
        catch (Exception ex) {
            System.err.printf("loadNetworkTree failed due to %s\n", ex);
            return null;
        }
        if (nodeMap == null) {
            return null;
        }
        
        // Create a tree node for each entry.  These will be
        // added to their parent nodes.
        for (NetworkNodeInfo x : nodeMap.values())
        {
            // The tree nodes are only temporary links used to wire children to parents from the
            // flat id map.
            x.setTreeNode(new DefaultMutableTreeNode(x));
        }
        
        // Add each node to the parent.  The rootNode in the
        // map has id 1 and parentId == 0.
        DefaultMutableTreeNode root = nodeMap.get(1).getTreeNode();
        for (NetworkNodeInfo x : nodeMap.values()) {
            if (x.getParentId() == 0) { continue; }
            
            NetworkNodeInfo xp = nodeMap.get(x.getParentId());
            xp.getTreeNode().add(x.getTreeNode());
        }
        
        // Free up UI objects from all nodes.
        for (NetworkNodeInfo x : nodeMap.values())
        {
            // Dropping these links stops the info objects from holding tree nodes. The tree still
            // reaches each info through its user object.
            x.setTreeNode(null);
        }

        return root;
    }
    
    /**
     * Copy current network tree file into a backup.
     */
    private void backupNetworkTreeFile()
    {
        final int BACKUP_COUNT = 5;
        
        LocalStorage localStorage = getLocalStorage();
        File dir = localStorage.getDirectory();
        
        // Backup 0 will be initially copied, then renamed.
        // This works backwards and then reverses to end up
        // effectively renaming backup 0 to backup 1.
        File fileFrom = new File(dir, NETWORK_TREE_FILE_NAME);
        // When the copy fails, for example because no tree file exists yet, the existing backups
        // are left untouched.
        File fileTo = new File(dir, NETWORK_TREE_FILE_NAME + "-0");
        try {
            copyFile(fileFrom, fileTo);
        } catch (Exception ex) {
            return;
        }
        
        // Set up for the loop to remove after first rename.
        fileTo = null;
        // Walking from 5 down to 0 deletes "-5", then renames -4 to -5 and so on down to -0 to -1.
        // Each destination is already free when renamed into, and "-1" ends up the newest of five
        // backups.
        for (int i = BACKUP_COUNT; i >= 0; i--) {
            String name = NETWORK_TREE_FILE_NAME + String.format("-%d", i);
            fileFrom = new File(dir, name);
            if (fileTo == null) {
                // The oldest backup is deleted.
                fileFrom.delete();
            } else {
                fileFrom.renameTo(fileTo);
            }
            fileTo = fileFrom;
        }
    }
    
    /**
     * Copy one file to another.
     *
     * @throws Exception
     */
    private static void copyFile(File fileFrom, File fileTo) throws Exception
    {
        // A 32 KiB buffer is used. read returns -1 only at end of input.
        byte [] bucket = new byte[32*1024];

        // Just open them.  The caller will catch exceptions.
        InputStream inStream = new BufferedInputStream(new FileInputStream(fileFrom));
        try {
            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(fileTo));
            try {
                // Read and write until end of input.
                while (true) {
                    int bytesRead = inStream.read(bucket);
                    if (bytesRead < 0) {
                        break;
                    }
                    outStream.write(bucket, 0, bytesRead);
                }
            }
            finally {
                outStream.close();
            }
        }
        finally {
            inStream.close();
        }
    }

    /**
     * Obtain local storage instance for saving and loading tree.
     */
    private LocalStorage getLocalStorage()
    {
        Application application = Application.getInstance();
        ApplicationContext context = application.getContext();
        LocalStorage localStorage = context.getLocalStorage();
        return localStorage;
    }

    /**
     * Create new network tree with default entries.
     * 
     * @return TreeNode with root of entries below root.
     */
    private DefaultMutableTreeNode createDefaultNetworkTree()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(
            new NetworkNodeInfo("", NetworkNodeInfo.NodeType.ROOT));
        DefaultMutableTreeNode net = new DefaultMutableTreeNode(
            new NetworkNodeInfo("Network", NetworkNodeInfo.NodeType.NETWORK));
        DefaultMutableTreeNode hub = new DefaultMutableTreeNode(
            new NetworkNodeInfo("Hub", NetworkNodeInfo.NodeType.HUB, "192.168.1.2"));
        DefaultMutableTreeNode remote1 = new DefaultMutableTreeNode(
            new NetworkNodeInfo("Remote 1", NetworkNodeInfo.NodeType.REMOTE, "192.168.1.5"));
        DefaultMutableTreeNode remote2 = new DefaultMutableTreeNode(
            new NetworkNodeInfo("Remote 2", NetworkNodeInfo.NodeType.REMOTE, "192.168.1.6"));
        
        root.add(net);
        net.add(hub);
        hub.add(remote1);
        hub.add(remote2);
        
        return root;
    }

	/**
     * Root node.
     */
    DefaultMutableTreeNode networkTreeRootNode;

    /**
     * Back up the tree file and save the tree.
     */
    void saveState()
    {
        // The backup is taken before saving, so the backups hold the previous file and not the one
        // being written.
        backupNetworkTreeFile();
        saveNetworkTree(networkTreeRootNode);
    }

}
