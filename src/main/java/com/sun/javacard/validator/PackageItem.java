package com.sun.javacard.validator;

/**
 * An item of the validation model: the packaging model's item, reporting with the validator's
 * error keys.
 */
public abstract class PackageItem extends com.sun.javacard.packager.model.PackageItem {

	protected void addError(ErrorKey key, Object... args) {
		addErrorMessage(key.getMessage(nonNull(args)));
	}

	protected void addWarning(ErrorKey key, Object... args) {
		addWarningMessage(key.getMessage(nonNull(args)));
	}
}
