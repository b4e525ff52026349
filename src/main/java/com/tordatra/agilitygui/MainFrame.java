/*
 * Runs the login first, then creates one RadioConfigInterface and, when possible, a discovery
 * protocol, and hands them to the network and statistics tabs and the Find Radios dialog. The
 * tree's selected node sets the connect address, which setConnectIpAddress pushes to the tabs and
 * plug-ins. Plug-ins reach the frame back through PluginRegistry. The user found at login decides
 * which tabs registerTab shows and under what title. The tree selection is restored from local
 * storage in the constructor and saved again at shutdown.
 */
package com.tordatra.agilitygui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

import org.jdesktop.application.Application;
import org.jdesktop.application.LocalStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.tordatra.agility.mdbinfo.RadioMdbConst;
import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioReadCallback;
import com.tordatra.agility.rci.RadioWriteCallback;
import com.tordatra.agility.rci.RadioWriteSequence;
import com.tordatra.agilitygui.RadioDiscoveryProtocol.UnitInfo;

/**
 * The main window: the network tree on the left, the tabs on the right and the status bar at the
 * bottom. It is the PluginInterface that the tabs and plug-ins reach through PluginRegistry.
 */
public class MainFrame extends JFrame implements PluginInterface {

	/**
	 * Local-storage file holding the tree selection; the constructor reads it and
	 * prepareForApplicationShutdown writes it.
	 */
	private static final String SELECTION_STATE_FILE_NAME = "NetworkMenuSelectionState.xml";

	private final Logger logger = LoggerFactory.getLogger(MainFrame.class);

	/**
	 * One queue, shared by the network and statistics tabs, the Find Radios dialog, addFoundUnit
	 * and writeConfigShort.
	 */
	final RadioConfigInterface rci = new RadioConfigInterface();
	/**
	 * Stays null when the RadioDiscoveryProtocol constructor throws IOException; it is then passed
	 * to the panels as null, and the monitor switch and shutdown check for it.
	 */
	RadioDiscoveryProtocol disco;
	final NetworkTreeModel networkTreeModel;
	final NetworkMenuPanel networkMenuPanel = new NetworkMenuPanel();
	final JTabbedPane tabbedPane = new JTabbedPane();
	private final JLabel statusLabel = new JLabel(" ");
	private final BusyIconPanel busyIconPanel = new BusyIconPanel();
	final NetworkTabPanel networkTabPanel = new NetworkTabPanel();
	final StatisticsTabPanel statisticsTabPanel = new StatisticsTabPanel();
	final SoftwareUpdatePanel softwareUpdatePanel = new SoftwareUpdatePanel();
	final List<Plugin> plugins = new ArrayList<Plugin>();
	final UserInfo user;
	/**
	 * Null while no tree node is selected.
	 */
	private String connectIpAddress = null;

	public MainFrame(AgilityView view) {
		setName("mainFrame");
		// Set before any plug-in is created, so plug-ins can reach this frame from initPlugin and
		// from later calls.
		PluginRegistry.interfaceInstance = this;
		// Must run before registerTab, which reads user.hiddenTabs and user.tabTitleAliases. It
		// blocks until a password matches, or exits on Cancel.
		user = logIn();

		rci.startThread();
		try {
			// On failure, discovery stays off for the session: the network monitor is disabled
			// below and shutdown skips closing it.
			disco = new RadioDiscoveryProtocol();
		} catch (IOException ex) {
			logger.error("Radio discovery is off:", ex);
		}
		networkTreeModel = new NetworkTreeModel();
		networkMenuPanel.setModel(networkTreeModel);
		networkMenuPanel.addPropertyChangeListener("selectedNode", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A cleared selection gives a null address, which disables the plug-ins' input
				// controls.
				NetworkNodeInfo node = (NetworkNodeInfo) evt.getNewValue();
				setConnectIpAddress(node == null ? null : node.connectAddress);
			}
		});

		networkTabPanel.setRadioConfigInterface(rci);
		networkTabPanel.setRadioDiscoveryProtocol(disco);
		networkTabPanel.setNodeNameByAddressFinder(new NodeNameByAddressFinder() {
			@Override
			public String findNodeNameByAddress(String addressString) {
				NetworkNodeInfo nni = NetworkMenuPanel.getNetworkNodeInfo(
						networkMenuPanel.findNodeByAddress(addressString));
				return nni == null ? null : nni.getName();
			}
		});
		networkTabPanel.setAddressSelectionListener(new NetworkTabPanel.AddressSelectionListener() {
			@Override
			public void addressSelected(String address) {
				// addFoundNode leaves the tree as it is when a node already has this address.
				networkMenuPanel.addFoundNode(address, address, false);
				networkMenuPanel.selectNodeByAddress(address);
			}
		});
		networkTabPanel.setNetworkMonitorEnabled(disco != null);
		statisticsTabPanel.setRadioConfigInterface(rci);

		// Tabs appear in this order, then the plug-ins' tabs in the order of the personality's
		// plug-in list, since each plug-in registers its own tabs from initPlugin.
		registerTab(new TabInfo("Network", networkTabPanel, TabIdent.NETWORK));
		registerTab(new TabInfo("Statistics", statisticsTabPanel, TabIdent.STATS));
		registerTab(new TabInfo("SW/HW", softwareUpdatePanel, TabIdent.SWHW));
		// A plug-in that cannot be created is logged and skipped. One whose initPlugin throws is
		// logged but has already been added, so it still gets setInputControlsEnabled and
		// setButtonsEnabled calls.
		for (Class<? extends Object> pluginClass : AgilityApplication.personality.getPluginList()) {
			try {
				Plugin plugin = (Plugin) pluginClass.newInstance();
				plugins.add(plugin);
				plugin.initPlugin(this);
			} catch (Exception ex) {
				logger.error("Plug-in " + pluginClass.getName() + " failed:", ex);
			}
		}

		initComponents();
		// Puts every tab and plug-in into the no-selection state before any saved selection is
		// restored.
		setConnectIpAddress(null);
		try {
			NetworkMenuSelectionState state =
					(NetworkMenuSelectionState) getLocalStorage().load(SELECTION_STATE_FILE_NAME);
			// A null load result leaves the tree unselected, and so does any failure, which is
			// logged.
			if (state != null) {
				networkMenuPanel.setSelectionState(state);
			}
		} catch (Exception ex) {
			logger.error("Loading the network menu selection failed:", ex);
		}
	}

	private void initComponents() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, networkMenuPanel, tabbedPane);
		splitPane.setPreferredSize(new Dimension(900, 560));
		splitPane.setDividerLocation(220);

		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		statusBar.add(statusLabel, BorderLayout.CENTER);
		// The busy icon sits at the right end of the status bar, driven by
		// setBusyIconAnimationEnabled.
		statusBar.add(busyIconPanel, BorderLayout.EAST);

		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		JMenu fileMenu = new JMenu("File");
		JMenuItem findRadiosItem = new JMenuItem("Find Radios...");
		findRadiosItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				findRadios();
			}
		});
		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Application.getInstance().exit();
			}
		});
		fileMenu.add(findRadiosItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
	}

	/**
	 * Asks for a password until one picks a user; Cancel ends the program.
	 */
	private UserInfo logIn() {
		// Each failed try asks again with the changed message; there is no limit on tries.
		ParamTablesInterface paramTables = AgilityApplication.personality.getParamTables();
		String message = "Password:";
		while (true) {
			String password = askPassword(message);
			if (password == null) {
				// Cancel exits before the frame is built or the queue's thread is started.
				System.exit(0);
			}
			UserInfo found = findUser(paramTables, password);
			if (found != null) {
				return found;
			}
			message = "Wrong password. Password:";
		}
	}

	/**
	 * @return the password typed, or null when canceled.
	 */
	String askPassword(String message) {
		JPasswordField field = new JPasswordField(20);
		int choice = JOptionPane.showConfirmDialog(null, new Object[] { message, field }, "Log in",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// getPassword returns a char array, which is copied here into a String.
		return (choice == JOptionPane.OK_OPTION) ? new String(field.getPassword()) : null;
	}

	/**
	 * The first user with an entry equal to the password or to its hash salted with the user's
	 * name, else null.
	 */
	static UserInfo findUser(ParamTablesInterface paramTables, String password) {
		// Users are tried in the order getUserInfos returns them, so the first match wins. For a
		// stored "#..." entry, the check that matches is the hash of the user's name and the typed
		// password.
		for (UserInfo userInfo : paramTables.getUserInfos()) {
			if (userInfo.passwords.contains(password)
					|| userInfo.passwords.contains(PasswordHashUtility.hashPassword(userInfo.name, password))) {
				return userInfo;
			}
		}
		return null;
	}

	private void setConnectIpAddress(String address) {
		// The address is stored before the calls below, so getConnectIpAddress already returns it
		// to anything they reach.
		connectIpAddress = address;
		networkTabPanel.setHostname(address);
		networkTabPanel.selectedAddressChanged();
		statisticsTabPanel.setHostname(address);
		// On each change the statistics timer is stopped and its form cleared, so figures from the
		// previous radio are not shown against the new one.
		statisticsTabPanel.stopStatsTimer();
		statisticsTabPanel.resetForm();
		for (Plugin plugin : plugins) {
			// Plug-ins are enabled only when a node is selected; BurninTabPanel, for one, then
			// reads the address back through the registry.
			plugin.setInputControlsEnabled(address != null);
		}
	}

	/**
	 * Opens the Find Radios dialog. A radio that answers the ping, or that was given a new
	 * address, is added to the tree (as hub or remote, from its nodeType register) and selected.
	 */
	void findRadios() {
		// The dialog is modal, so setVisible below returns only after it is disposed.
		final JDialog dialog = new JDialog(this, "Find Radios", true);
		// Disposing, whether by the close box or by code, fires windowClosed, which stops
		// discovery.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final RadioDiscoveryPanel panel = new RadioDiscoveryPanel();
		panel.setRadioConfigInterface(rci);
		panel.setRadioDiscoveryProtocol(disco);
		panel.addPropertyChangeListener(RadioDiscoveryPanel.SELECTED_UNIT_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A null selection is ignored.
				if (evt.getNewValue() != null) {
					addFoundUnit((UnitInfo) evt.getNewValue(), dialog);
				}
			}
		});
		panel.addPropertyChangeListener(RadioDiscoveryPanel.SEARCH_CANCELED_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only a TRUE value closes the dialog.
				if (Boolean.TRUE.equals(evt.getNewValue())) {
					dialog.dispose();
				}
			}
		});
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Discovery starts once the window is shown, not when the panel is built.
				panel.startDiscovery();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				panel.stopDiscovery();
			}
		});
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void addFoundUnit(final UnitInfo unit, final JDialog dialog) {
		// nodeType - 1 is the 0-based reference of the node type register; one word is read.
		rci.readConfig(unit.ip, RadioMdbInfo.nodeType - 1, 1, new RadioReadCallback() {
			@Override
			public void call(final Throwable exc, final ReadMultipleRegistersResponse data, int firstRef) {
				// Both outcomes are handled on the event dispatch thread because they touch Swing
				// components.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (exc != null) {
							// On failure the dialog stays open, so the user can pick another unit.
							setStatusBarText("Reading the node type failed: " + exc.getLocalizedMessage());
							return;
						}
						// Any value other than NODE_TYPE_HUB is added as a remote.
						boolean hub = data.getRegisterValue(0) == RadioMdbConst.NODE_TYPE_HUB;
						// The node is named by the unit's serial number in decimal and connects by
						// its IP address.
						networkMenuPanel.addFoundNode(Integer.toString(unit.serialNumber), unit.ip, hub);
						networkMenuPanel.selectNodeByAddress(unit.ip);
						dialog.dispose();
					}
				});
			}
		});
	}

	private static LocalStorage getLocalStorage() {
		return Application.getInstance().getContext().getLocalStorage();
	}

	/**
	 * Stops the network monitor, saves the tree and its selection, and closes discovery.
	 */
	public void prepareForApplicationShutdown() {
		// Runs before the saves and before discovery is closed.
		networkTabPanel.selectedAddressChanged();
		networkTreeModel.saveState();
		try {
			// A save that throws IOException is logged and does not stop the close below.
			getLocalStorage().save(networkMenuPanel.getSelectionState(), SELECTION_STATE_FILE_NAME);
		} catch (IOException ex) {
			logger.error("Saving the network menu selection failed:", ex);
		}
		if (disco != null) {
			disco.close();
		}
	}

	@Override
	public String getConnectIpAddress() {
		return connectIpAddress;
	}

	@Override
	public void setBusyIconAnimationEnabled(boolean b) {
		if (b) {
			busyIconPanel.startAnimation();
		} else {
			busyIconPanel.stopAnimation();
		}
	}

	@Override
	public void setButtonsEnabled(boolean b) {
		// b goes to each plug-in as is. BurninTabPanel still checks the address itself, so true
		// does not enable it without a selection, and the network and statistics tabs are not
		// touched here.
		for (Plugin plugin : plugins) {
			plugin.setInputControlsEnabled(b);
		}
		softwareUpdatePanel.setButtonsEnabled(b);
		networkMenuPanel.setEnabled(b);
	}

	@Override
	public void setStatusBarText(String text) {
		statusLabel.setText(text);
	}

	@Override
	public void writeConfigShort(int num, int value) {
		// The write goes to the address selected at the time of the call; a null address is passed
		// on to writeConfig unchanged.
		RadioWriteSequence sequence = new RadioWriteSequence();
		sequence.writeShort(num, value);
		rci.writeConfig(connectIpAddress, sequence, new RadioWriteCallback() {
			@Override
			public void call(final Throwable exc) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The outcome is shown on the event dispatch thread, since the callback
						// comes from the queue.
						setStatusBarText(exc == null ? "Write succeeded."
								: "Write failed: " + exc.getLocalizedMessage());
					}
				});
			}
		});
	}

	/**
	 * Skips a tab that the user's hiddenTabs names, and titles it with the user's alias if any.
	 */
	@Override
	public void registerTab(TabInfo tabInfo) {
		// Tabs are hidden by ident, but the alias is looked up by the tab's own title, so the
		// alias map must be keyed by title.
		if (user.hiddenTabs.contains(tabInfo.ident)) {
			return;
		}
		String alias = user.tabTitleAliases.get(tabInfo.title);
		tabbedPane.addTab(alias != null ? alias : tabInfo.title, tabInfo.component);
	}
}
