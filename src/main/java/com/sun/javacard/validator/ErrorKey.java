/*
 * Lists every validator diagnostic and turns a constant plus arguments into a localized message.
 * getMessage first rewrites any argument that lies inside a folder extracted from an archive,
 * using the shared FolderOrJar map, so the message shows the archive path. It then looks up the
 * pattern "error.<constant name>" in the messages bundle and fills it with MessageFormat. main
 * checks that the bundle has a pattern for each constant.
 */
package com.sun.javacard.validator;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Each constant's name is used as-is as the bundle key suffix, so renaming one means renaming its
 * "error." entry too; JavaCardXML also maps parser key strings to constants with valueOf.
 */
public enum ErrorKey {
	ClassicAppletNotSupported, 
IllegalClassName ,
DeclaredClassDoesNotExists,
DescriptorNotSpecified,
DoesNotExists,
DuplicateModuleName,
DuplicateRoleNames, ExtendedAppletNotSupported,
InvalidAttributeValue,
PackageAIDNotSpecified,  InvalidModuleOrLibType, InvalidVersion,
InvalidXmlsns, InvliadAttributeApplicationType, InvliadAttributeApplicationTypeInJCRD,
IsNotADirectory, KeystoreFileDoesNotExists, EmptyKeystoreFile, ErrorReadingKeystoreFile,
ErrorGettingPrivateKey, UnexpectedException, InvalidPrivateKey, CertificateNotFound, 
InvalidCertificateEncoding,
LibraryHasNoReferences, MismatchedPackageName, MissingAlias, MissingAttribute, MissingKeystore,
MissingModule, MissingModuleName, MissingModuleSection, MissingPassword, MissingStorepass,
MissingType, MissingXmlsns,  MoreThanOneSeparator,MustNotPresent, NoPackageItemSpecified, 
ReferencedLibDoesNotExists, TypeMismatch,  UnableToCreateSignature, UnableToCreateTempFolder, 
UnableToExtractTheFile, UnableToParseManifestFile, UnableToParseTheClassFile,
UnknownRoleNameCategory,
WrongMajorVersion, WrongRootElementName, XMLParsingError,
UnableToCreateWorkingFolder, UnableToZipTheContents, UnableToWriteTheContents,ModuleIsNotListed, UnableToCopyJCRDToWorkDir,DeclaredClassIsNotShareableInterface, DeclaredClassIsNotPublic, DeclaredClassIsNotInterface,
ConflictingClassInLibraries, CanNotUseReservedNameForWebContextPath,ClassIsNotDeclaredInShareableInterfaces, RoleNameMustBeListedInJavaCardXML,
IsNotAFile, OutFileNotSpecified, InvalidPackageAID, OutputFileWillBeOverWritten, CanNotOverWriteOutputFile,
WebInfLibFolderIsIgnored, JCRDDoesNotExist, WebXmlFileDoesNotExists, ModuleFileOrFolderNotSpecified, ModuleOrLibFileOrFolderNotSpecified, 
ClientNotMappedtoAnyAttributes, UserRoleNotMappedToAuthURI, ClientRoleMappedMoreThanOnce, RoleOfMappingAttributeIsNotListed,
InvalidRoleNameInCHA, ClientRoleNotInJCRD,UserRoleNotInJCRD, InvalidAuthConstraintInvalidRoleName, InvalidAuthConstraintMissingRoleName,
ServletClassNotConcrete, FilterClassNotConcrete, ListenerClassNotConcrete,
MissingRoleNameCategory, 
InvalidAuthenticationMethod, MismatchedWebAuthMethodAndSioAuthURIScheme, InvalidProtectionDomainName, InvalidAuthCredential, InvalidClientURI,
MissingSecurityRoleInJCRD,
MissingUserRoleInJCADOrWebXml,
MissingOnCardClientRoleInJCAD,
InvalidAuthURIStart,
InvalidAuthURIMissingScheme,
AppletClassNotConcrete, DuplicateAppletClassInAppletXML, DuplicateAppletAIDInAppletXML, AppletXmlFileDoesNotExists,
InvalidAID,
MissingPIX, 
InvalidRID, RIDStartsWithDash, RIDIsNotHexNumber,
EmptyPIX,
PIXStartsWithDash,
InvalidPIXLength, PIXIsNotHexNumber,
RoleNameNotNMTOKEN,
Warning1, Error1, SUCCESS, FAILED, noWarnMessage,Warning2, Error2,
JCHomeNotSet,  API_JarNotFound,
invalidParameterForSIMethod, invalidReturnTypeForSIMethod,
proxyClassNotListedAsDLC,
missingCAPComponent,
badValueForSealedAttribute, 
VerifierError,
OnlyOnePackageInClassicAppOrLib;
	
	/**
	 * Loaded once when the enum class initializes and shared by all constants; if the bundle
	 * cannot be found, getBundle throws and class initialization fails.
	 */
	private static ResourceBundle resourceBundle;
	static{
		resourceBundle = ResourceBundle.getBundle("com/sun/javacard/validator/messages");
	}
	
	/**
	 * Rewrites elements of the passed array in place, and converts each argument with toString, so
	 * none may be null. Example: with a mapping from "/work/app_jar" to "/in/app.jar!", the
	 * argument "/work/app_jar/META-INF/javacard.xml" becomes "/in/app.jar!/META-INF/javacard.xml".
	 */
	public String getMessage(Object...args){
		/*
		 * Look for the parts of the file name found in FolderOrJar.folderMappingsForJarFiles.keys()
		 * and replace it with  corresponding jar file name 
		 */
		Enumeration keys = FolderOrJar.folderMappingsForJarFiles.keys();
		String aKey = null;
		while (keys.hasMoreElements()){
			aKey =(String) keys.nextElement();
			String arg = null;
			for (int i=0; i<args.length; i++){
				arg = args[i].toString();
				if (arg.startsWith(aKey)){
					args[i]=FolderOrJar.folderMappingsForJarFiles.get(aKey) 	+ arg.substring(aKey.length());
				}
				
			}
		}		
		
		// A constant with no "error." entry makes getString throw MissingResourceException;
		// MessageFormat fills {0}, {1} and so on from the arguments in order.
		String format = resourceBundle.getString("error." + this.name());
		return MessageFormat.format(format, args);
	}
	/**
	 * Calls getMessage with no arguments for each constant and reports any exception, whatever its
	 * cause, as a missing bundle entry.
	 */
	public static void main(String args[]){
		for (ErrorKey key : ErrorKey.values()){
				try{
					key.getMessage();
				}catch(Exception e){
					System.err.println("error."+ key.name()+ " is missing from messages.properties");
				}
		}
	}
}
