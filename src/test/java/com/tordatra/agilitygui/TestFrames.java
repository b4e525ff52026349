package com.tordatra.agilitygui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

import org.jdesktop.application.Application;

import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioReadCallback;

/**
 * Opens MainFrame as the program does, with the passwords typed at the log-in given in advance
 * and the local storage in a new folder.
 */
class TestFrames {

	static File storage;

	static void newStorage() throws Exception {
		storage = Files.createTempDirectory("storage").toFile();
		Application.getInstance().getContext().getLocalStorage().setDirectory(storage);
	}

	/**
	 * @param prompts receives the message of each password prompt
	 */
	static MainFrame open(final List<String> prompts, String... passwords) throws Exception {
		AgilityApplication.personality = new DefaultMain();
		final Iterator<String> typed = Arrays.asList(passwords).iterator();
		return onEdt(new Callable<MainFrame>() {
			@Override
			public MainFrame call() {
				return new MainFrame(null) {
					@Override
					String askPassword(String message) {
						prompts.add(message);
						return typed.next();
					}
				};
			}
		});
	}

	static MainFrame open(String password) throws Exception {
		return open(new ArrayList<String>(), password);
	}

	/**
	 * Opens MainFrame as Admin with the radio added to the tree and selected.
	 */
	static MainFrame openWithRadioSelected(final String name, final String address, final boolean hub) throws Exception {
		final MainFrame frame = open("admin");
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				frame.networkMenuPanel.addFoundNode(name, address, hub);
				frame.networkMenuPanel.selectNodeByAddress(address);
				return null;
			}
		});
		return frame;
	}

	static <T> T onEdt(final Callable<T> callable) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = callable.call();
				} catch (Exception ex) {
					thrown[0] = ex;
				}
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The tree node at the address, as the frame's tree holds it. */
	static NetworkNodeInfo node(final MainFrame frame, final String address) throws Exception {
		return onEdt(new Callable<NetworkNodeInfo>() {
			@Override
			public NetworkNodeInfo call() {
				return NetworkMenuPanel.getNetworkNodeInfo(frame.networkMenuPanel.findNodeByAddress(address));
			}
		});
	}

	/** Queues a one-register read; the queue returned gets an entry once it has run. */
	static BlockingQueue<String> queueRead(RadioConfigInterface rci, String host) {
		final BlockingQueue<String> answered = new ArrayBlockingQueue<String>(1);
		rci.readConfig(host, 0, 1, new RadioReadCallback() {
			@Override
			public void call(Throwable exc, ReadMultipleRegistersResponse data, int firstRef) {
				answered.add("answered");
			}
		});
		return answered;
	}

	/**
	 * Waits until a read queued now has run, then for the event thread. The queue is served in
	 * order, so by then the results of the requests queued before have been handled there.
	 */
	static void waitForQueuedRequests(RadioConfigInterface rci, String host) throws Exception {
		queueRead(rci, host).poll(10, TimeUnit.SECONDS);
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				return null;
			}
		});
	}

	/** Clicks the button held in the owner's field, on the event thread. */
	static void click(final Object owner, final String button) throws Exception {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				TestFrames.<AbstractButton>field(owner, button).doClick();
				return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/**
	 * Waits up to the timeout for the condition, checked on the event thread.
	 */
	static void waitFor(long seconds, final Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!onEdt(condition)) {
			if (System.nanoTime() > end) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			Thread.sleep(50);
		}
	}
}
