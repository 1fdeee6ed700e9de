/*
 * Names each packager error or status message and formats it from the messages resource bundle.
 * getMessage() looks up the text under "error." plus the constant name and fills its MessageFormat
 * placeholders. Before that, it rewrites any argument that starts with a mapped folder so the
 * message shows the jar path instead. main() calls getMessage() on every constant to report keys
 * that have no text.
 */
package com.sun.javacard.packager;

import com.sun.javacard.packager.model.FolderOrJar;
import com.sun.javacard.tools.util.JCToolsLogger;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

public enum ErrorKey {

	ClassicAppletNotSupported,
	IllegalClassName,
	DeclaredClassDoesNotExists,
	DescriptorNotSpecified,
	DoesNotExists,
	DuplicateModuleName,
	DuplicateRoleNames,
	ExtendedAppletNotSupported,
	InvalidAttributeValue,
	PackageAIDNotSpecified,
	InvalidModuleOrLibType,
	InvalidVersion,
	InvalidXmlsns,
	InvliadAttributeApplicationType,
	InvliadAttributeApplicationTypeInJCRD,
	IsNotADirectory,
	KeystoreFileDoesNotExists,
	EmptyKeystoreFile,
	ErrorReadingKeystoreFile,
	ErrorGettingPrivateKey,
	UnexpectedException,
	InvalidPrivateKey,
	CertificateNotFound,
	InvalidCertificateEncoding,
	LibraryHasNoReferences,
	MismatchedPackageName,
	MissingAlias,
	MissingAttribute,
	MissingKeystore,
	MissingModule,
	MissingModuleName,
	MissingModuleSection,
	MissingPassword,
	MissingStorepass,
	MissingType,
	MissingXmlsns,
	MoreThanOneSeparator,
	MustNotPresent,
	NoPackageItemSpecified,
	ReferencedLibDoesNotExists,
	TypeMismatch,
	UnableToCreateSignature,
	UnableToCreateTempFolder,
	UnableToExtractTheFile,
	UnableToParseManifestFile,
	UnableToParseTheClassFile,
	UnknownRoleNameCategory,
	WrongMajorVersion,
	WrongRootElementName,
	XMLParsingError,
	UnableToCreateWorkingFolder,
	UnableToZipTheContents,
	UnableToWriteTheContents,
	ModuleIsNotListed,
	UnableToCopyJCRDToWorkDir,
	DeclaredClassIsNotShareableInterface,
	DeclaredClassIsNotPublic,
	DeclaredClassIsNotInterface,
	ConflictingClassInLibraries,
	CanNotUseReservedNameForWebContextPath,
	ClassIsNotDeclaredInShareableInterfaces,
	RoleNameMustBeListedInJavaCardXML,
	IsNotAFile,
	OutFileNotSpecified,
	InvalidPackageAID,
	OutputFileWillBeOverWritten,
	CanNotOverWriteOutputFile,
	WebInfLibFolderIsIgnored,
	JCRDDoesNotExist,
	WebXmlFileDoesNotExists,
	ModuleFileOrFolderNotSpecified,
	ModuleOrLibFileOrFolderNotSpecified,
	ClientNotMappedtoAnyAttributes,
	UserRoleNotMappedToAuthURI,
	ClientRoleMappedMoreThanOnce,
	RoleOfMappingAttributeIsNotListed,
	InvalidRoleNameInCHA,
	ClientRoleNotInJCRD,
	UserRoleNotInJCRD,
	InvalidAuthConstraintInvalidRoleName,
	InvalidAuthConstraintMissingRoleName,
	ServletClassNotConcrete,
	FilterClassNotConcrete,
	ListenerClassNotConcrete,
	MissingRoleNameCategory,
	InvalidAuthenticationMethod,
	MismatchedWebAuthMethodAndSioAuthURIScheme,
	InvalidProtectionDomainName,
	InvalidAuthCredential,
	InvalidClientURI,
	MissingSecurityRoleInJCRD,
	MissingUserRoleInJCADOrWebXml,
	MissingOnCardClientRoleInJCAD,
	InvalidAuthURIStart,
	InvalidAuthURIMissingScheme,
	AppletClassNotConcrete,
	DuplicateAppletClassInAppletXML,
	DuplicateAppletAIDInAppletXML,
	AppletXmlFileDoesNotExists,
	InvalidAID,
	MissingPIX,
	InvalidRID,
	RIDStartsWithDash,
	RIDIsNotHexNumber,
	EmptyPIX,
	PIXStartsWithDash,
	InvalidPIXLength,
	PIXIsNotHexNumber,
	RoleNameNotNMTOKEN,
	Warning1,
	Error1,
	SUCCESS,
	FAILED,
	noWarnMessage,
	Warning2,
	Error2,
	JCHomeNotSet,
	OptionConflict,
	OnlyOnePackageInClassicAppOrLib;

	/**
	 * Loaded once when the enum class initializes. If the bundle can't be found, getBundle throws
	 * and no constant can be used.
	 */
	static private ResourceBundle resourceBundle;
	static {
		resourceBundle = ResourceBundle
				.getBundle("com/sun/javacard/packager/messages");
	}

	/**
	 * Arguments are rewritten in place in the arguments array, so an array the caller passes in
	 * directly is changed too.
	 */
	public String getMessage(Object... arguments) {
		// Replace mapped folder prefixes in the arguments by their
		// jar file counterparts.
		Enumeration en = FolderOrJar.folderMappingsForJarFiles.keys();
		Object key;
		// Every mapping key is tried against every argument, so a prefix replaced by one key can
		// still be matched by a later key.
		while (en.hasMoreElements()) {
			key = en.nextElement();
			for (int i = 0; i < arguments.length; i++) {
				String arg = arguments[i].toString();
				// For a key K mapped to J, an argument K + "/A.class" becomes J + "/A.class"; only
				// the prefix is swapped.
				if (arg.startsWith((String) key))
					arguments[i] = FolderOrJar.folderMappingsForJarFiles.get(key)
							+ arg.substring(((String) key).length());
			}
		}

		// A constant with no matching "error."-prefixed entry in the bundle makes getString throw
		// MissingResourceException, which main() below catches.
		return MessageFormat.format(resourceBundle.getString("error."
				+ this.name()), arguments);
	}

	
	/**
	 * Reports every key that has no message in the resource bundle.
	 */
	public static void main(String[] args) {
		for (ErrorKey err : values()) {
			try {
				// No arguments are passed, so this only checks that the key resolves, not that its
				// placeholders fit.
				err.getMessage();
			} catch (Exception e) {
				JCToolsLogger.getLogger("ToolsLogger").severe(
						"error." + err.name()
								+ " is missing from messages.properties");
			}

		}
	}

}
