/*
 * Holds one tree node's name, address and type, the ids that link it to its parent, and the Swing
 * tree node that shows it. MainFrame reads connectAddress directly when the selection changes.
 */
package com.tordatra.agilitygui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One node of the network tree. A public bean, so LocalStorage (XMLEncoder) saves and loads it.
 */
public class NetworkNodeInfo {

	/**
	 * Declared parent before child; NetworkMenuPanel.addNode relies on this order.
	 */
	public enum NodeType {
		ROOT, NETWORK, HUB, REMOTE
	}

	String name;
	/**
	 * Null for nodes built with the two-argument constructor.
	 */
	String connectAddress;
	NodeType nodeType;
	private int nodeId;
	private int parentId; // 0 for the root
	private DefaultMutableTreeNode treeNode;

	/**
	 * XMLDecoder needs this constructor and then fills the node through the setters.
	 */
	public NetworkNodeInfo() {
	}

	public NetworkNodeInfo(String name, NodeType nodeType) {
		this(name, nodeType, null);
	}

	public NetworkNodeInfo(String name, NodeType nodeType, String connectAddress) {
		this.name = name;
		this.nodeType = nodeType;
		this.connectAddress = connectAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectAddress() {
		return connectAddress;
	}

	public void setConnectAddress(String connectAddress) {
		this.connectAddress = connectAddress;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public DefaultMutableTreeNode getTreeNode() {
		return treeNode;
	}

	public void setTreeNode(DefaultMutableTreeNode treeNode) {
		this.treeNode = treeNode;
	}

	@Override
	public String toString() {
		// DefaultMutableTreeNode.toString returns its user object's toString, so a tree holding
		// this object shows the name.
		return name;
	}
}
