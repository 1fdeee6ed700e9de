package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.util.Diagnostics;

import java.util.Vector;

/**
 * An item of the packaging model. It holds its child items and the errors and warnings reported
 * against it.
 */
public abstract class PackageItem {

	protected Vector<PackageItem> items = new Vector<PackageItem>();

	/**
	 * When false, process() skips processInternal().
	 */
	protected boolean proceed = true;

	private PackageItem parent;
	private Vector<String> errors = new Vector<String>();
	private Vector<String> warnings = new Vector<String>();

	public abstract void initialize();

	public abstract void processInternal();

	public abstract String getItemDisplayName();

	public void process() {
		if (proceed) {
			processInternal();
		}
	}

	public Vector<PackageItem> getItems() {
		return items;
	}

	public void addItem(PackageItem item) {
		item.parent = this;
		items.add(item);
	}

	public PackageItem getParent() {
		return parent;
	}

	protected void addError(ErrorKey key, Object... args) {
		addErrorMessage(key.getMessage(nonNull(args)));
	}

	protected void addWarning(ErrorKey key, Object... args) {
		addWarningMessage(key.getMessage(nonNull(args)));
	}

	protected void addErrorMessage(String msg) {
		errors.add(msg);
	}

	protected void addWarningMessage(String msg) {
		warnings.add(msg);
	}

	/**
	 * The messages call toString() on every argument, so a null one is passed as "null".
	 */
	protected static Object[] nonNull(Object[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				args[i] = "null";
			}
		}
		return args;
	}

	/**
	 * True when neither this item nor any child item has errors.
	 */
	public boolean isOk() {
		return isOk(true);
	}

	public boolean isOk(boolean recursive) {
		if (!errors.isEmpty()) {
			return false;
		}
		if (recursive) {
			for (PackageItem item : items) {
				if (!item.isOk(true)) {
					return false;
				}
			}
		}
		return true;
	}

	public int countWarnings() {
		int n = warnings.size();
		for (PackageItem item : items) {
			n += item.countWarnings();
		}
		return n;
	}

	/**
	 * Copies the errors and warnings of this item and of its child items into d.
	 */
	public void gatherDiagnostics(Diagnostics d) {
		for (String msg : errors) {
			d.addError(getItemDisplayName(), msg);
		}
		for (String msg : warnings) {
			d.addWarning(getItemDisplayName(), msg);
		}
		for (PackageItem item : items) {
			item.gatherDiagnostics(d);
		}
	}
}
