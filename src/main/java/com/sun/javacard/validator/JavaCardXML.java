/*
 * Reads a module's META-INF/javacard.xml and checks it against that module. initialize parses the
 * file against the javacard-app schema, requires version 3.0, and gathers dynamically loaded
 * classes, shareable interfaces, card-holder-authorization roles and categorized security roles
 * into vectors. processInternal casts the parent to Module and validates those names against the
 * module's classes and its manifest (JCRD) role lists. So initialize must run first, and the
 * parent must be a Module with its JCRD set.
 */
package com.sun.javacard.validator;

import com.sun.javacard.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class JavaCardXML extends PackageItem  {

	public static final String XSD_NAME = "javacard-app_3_0.xsd";

	
	private String version;  // version attribute of javacard elements

	/**
	 * Filled only by initialize and kept in document order; duplicates are not removed.
	 */
	private Vector<String> dynamicallyLoadedClasses = new Vector<String>();
	private Vector<String> shareableInterfaceClasses = new Vector<String>();
	private Vector<String> userRoles = new Vector<String>();
	private Vector<String> oncardClientRoles = new Vector<String>();
	private Vector<String> cardHolderAuthorizationRoles = new Vector<String>();

	private File file;
	private XMLNode xmlNode;
	
	public JavaCardXML(File file){
		this.file = file;
	}
	public String getItemDisplayName(){
		// Example: under a parent shown as "Module[app_jar]" this yields
		// "Module[app_jar]/javacard.xml"; with no parent, just "javacard.xml".
		return ((getParent()!=null)?(getParent().getItemDisplayName() + "/"):"") + "javacard.xml";
	}
	/**
	 * Writes the parsed tree's string form using the platform default encoding, so initialize must
	 * have parsed the file first; write errors propagate and close errors are ignored.
	 */
	public void saveCanonicalizedTo(File toFile) throws Exception{
		String xmlString = xmlNode.toString();
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(toFile);
			fos.write(xmlString.getBytes());
		}catch(Exception e){
			throw e;
		}finally{
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException e){
					//ignore
				}
			}
		}
	}

	public void initialize(){
		xmlNode = null;
		try{
			// Each parse failure records exactly one error and returns before any list is filled;
			// a root-element failure carries a key string that must name an ErrorKey constant, or
			// valueOf throws.
			xmlNode = new XMLNode(this, file, XSD_NAME, "http://java.sun.com/xml/ns/javacard");
		}catch(com.sun.javacard.util.XMLNode.RootElementException e){
			addError(ErrorKey.valueOf(e.getKey()), e.getMessage());
			return;
		}catch(Exception e){
			addError(ErrorKey.XMLParsingError, file.getName(), e.getMessage());
			return;
		}
		// A version other than exactly "3.0" is reported, but parsing continues, so the lists are
		// still gathered.
		version = xmlNode.getAttribute("version");
		//version check
		if(!"3.0".equals(version)){
			addError(ErrorKey.InvalidVersion, version);
		}

		XMLNode dynamicallyLoadedClassesNode = xmlNode.getChildNode("dynamically-loaded-classes");
		if(dynamicallyLoadedClassesNode!=null){
			gatherDynamicallyLoadedClassNames(dynamicallyLoadedClassesNode);
		}

		XMLNode shareableInterfaceClassesNode = xmlNode.getChildNode("shareable-interface-classes");
		if(shareableInterfaceClassesNode!=null){
			gatherShareableInterfaceClassNames(shareableInterfaceClassesNode);
		}

		XMLNode cardHolderAuthorizationNode = xmlNode.getChildNode("card-holder-authorization");
		if(cardHolderAuthorizationNode!=null){
			gatherCardHolderAuthorizationRoles(cardHolderAuthorizationNode);
		}

		ArrayList<XMLNode> securityRoleNodes = xmlNode.getChildNodes("security-role");
		if(securityRoleNodes!=null){
			Iterator<XMLNode>	securityRoleNodesIterator = securityRoleNodes.iterator();
			while(securityRoleNodesIterator.hasNext()){
				XMLNode securityRoleNode = securityRoleNodesIterator.next();
				gatherSecurityRoles(securityRoleNode);
			}
		}

	}

	/**
	 * Sorts each role-name's text by its category attribute. A missing category gives
	 * MissingRoleNameCategory, and any value other than USER or ON-CARD-CLIENT gives
	 * UnknownRoleNameCategory; the comparison is case-sensitive, so "user" is unknown.
	 */
	private void gatherSecurityRoles(XMLNode node){
		ArrayList<XMLNode> snodes;
		String category;
		Iterator<XMLNode> sIterator;
		XMLNode roleNode;
		snodes = node.getChildNodes("role-name");
		roleNode = null;
		sIterator = snodes.iterator();
		while(sIterator.hasNext()){
			roleNode = sIterator.next();
			category = roleNode.getAttribute("category");
			if(category==null){
				addError(ErrorKey.MissingRoleNameCategory);
			}else{
				if("USER".equals(category)){
					userRoles.addElement(roleNode.getTextValue());
				}else
				if("ON-CARD-CLIENT".equals(category)){
					oncardClientRoles.addElement(roleNode.getTextValue());
				}else{
					addError(ErrorKey.UnknownRoleNameCategory, category);
				}
			}			
		}


	}

	/**
	 * Takes every role-name text without a category check; processInternal later requires each to
	 * be a USER role.
	 */
	private void gatherCardHolderAuthorizationRoles(XMLNode node){
		ArrayList<XMLNode> snodes = node.getChildNodes("role-name");
		XMLNode roleNode = null;
		Iterator<XMLNode> sIterator = snodes.iterator();
		while(sIterator.hasNext()){
			roleNode = sIterator.next();
			cardHolderAuthorizationRoles.addElement(roleNode.getTextValue());
		}
	}

	/**
	 * Stores only the name attribute; syntax and interface checks wait for processInternal.
	 */
	private void gatherShareableInterfaceClassNames(XMLNode node){
		ArrayList<XMLNode> classNodes = node.getChildNodes("class");
		XMLNode classNode = null;
		Iterator<XMLNode> classNodesIterator = classNodes.iterator();
		while(classNodesIterator.hasNext()){
			classNode = classNodesIterator.next();
			shareableInterfaceClasses.addElement(classNode.getAttribute("name"));
		}
	}



	private void gatherDynamicallyLoadedClassNames(XMLNode node){
		ArrayList<XMLNode> classNodes = node.getChildNodes("class");
		XMLNode classNode = null;
		Iterator<XMLNode> classNodesIterator = classNodes.iterator();
		while(classNodesIterator.hasNext()){
			classNode = classNodesIterator.next();
			dynamicallyLoadedClasses.addElement(classNode.getAttribute("name"));
		}
	}





	/**
	 * Class names that are not syntactically valid are errors, while valid names absent from the
	 * module and the API are only warnings.
	 */
	public void processInternal(){
		Module module = (Module)getParent(); 


		//validate dynamically declared classes
		for(String className : dynamicallyLoadedClasses){
			if(!StringUtils.isValidClassName(className)){
				addError(ErrorKey.IllegalClassName, className, "dynamically-loaded-classes");
			}else{
				if(!module.hasClass(className)){
					addWarning(ErrorKey.DeclaredClassDoesNotExists, className, "dynamically-loaded-classes");
				}				
			}
		}
		// Checks run in order: is an interface, extends Shareable, is public; the first two stop
		// at the first failure via continue.
		for(String className : shareableInterfaceClasses){
			if(!StringUtils.isValidClassName(className)){
				addError(ErrorKey.IllegalClassName, className, "shareable-interface-class");
			}else{
				if(module.hasClass(className)){
					// If the module throws, for example because no class file stream is found, the
					// catch below records nothing for that class.
					try{
						if(!module.isInterface(className)){
							addError(ErrorKey.DeclaredClassIsNotInterface, className, "shareable-interface-class");
							continue;
						}
						
						if(!module.isShareableInterface(className)){
							addError(ErrorKey.DeclaredClassIsNotShareableInterface, className, "shareable-interface-class");
							continue;
						}
						if(!module.isPublic(className)){
							//only a warning; the loop goes on with the next shareable interface
							addWarning(ErrorKey.DeclaredClassIsNotPublic, className, "shareable-interface-class");
						}
					}catch(Exception e){
						
					}
				}else{
					addWarning(ErrorKey.DeclaredClassDoesNotExists, className, "shareable-interface-class");
				}
			}
		}


		// Both role lists must hold valid XML NMTOKENs; roles of either category are checked the
		// same way.
		for (String role : oncardClientRoles){
			if (!ValidValues.isValidNMToken(role)){
				addError(ErrorKey.RoleNameNotNMTOKEN, role);
			}
		}
		
		
		for (String role : userRoles){
			if (!ValidValues.isValidNMToken(role)){
				addError(ErrorKey.RoleNameNotNMTOKEN, role);
			}
		}		

		//validate card holder roles are included in user roles
		for(String role : cardHolderAuthorizationRoles){
			// Card-holder roles are checked against USER roles from this file, not the manifest;
			// e.g. "admin" listed in card-holder-authorization but not as a USER role gives
			// InvalidRoleNameInCHA.
			if(!userRoles.contains(role)){
				addError(ErrorKey.InvalidRoleNameInCHA, role);
			}
		}
		
		
		// Each role declared here must also appear in the manifest's matching list; this relies on
		// getJCRD being non-null.
		ModuleJCRD jcrd = module.getJCRD();
		Vector<String> jcrdClientRoles = jcrd.getOncardClientRoleList();
		Vector<String> jcrdUserRoles = jcrd.getUserRoleList();

		for(String role : oncardClientRoles){
			if(!jcrdClientRoles.contains(role)){
				addError(ErrorKey.ClientRoleNotInJCRD, role);
			}			
		}		
		
		for(String role : userRoles){
			if(!jcrdUserRoles.contains(role)){
				addError(ErrorKey.UserRoleNotInJCRD, role);
			}
		}
		checkProxies();
	}

	
	public Vector<String> getOncardClientRoles(){
		return oncardClientRoles;
	}
	
	
	public Vector<String> getUserRoles(){
		return userRoles;
	}
	/**
	 * Only for classic modules: every class in "<applet package>.proxy" whose simple name starts
	 * with "Proxy" must be listed as a dynamically loaded class, e.g. com.ex.app.proxy.ProxyFoo
	 * for package com.ex.app.
	 */
	void checkProxies(){

		Module module = (Module)getParent();
		String packageName = null;
		if (module instanceof ClassicModule){
			packageName =((ClassicModule)module).getAppletXML().getPackageName();
		}
		if (packageName!=null){
			String proxyPackage = packageName + ".proxy";
			for (String className : module.getClasses().getNamesOfClassesInPackage(proxyPackage)){
				// lastIndexOf plus one takes the text after the last dot, e.g. "a.b.proxy.ProxyX"
				// gives "ProxyX"; a name without a dot stays whole.
				String simpleName= className.substring(className.lastIndexOf(".")+1);
				if (simpleName.startsWith("Proxy") && (!dynamicallyLoadedClasses.contains(className))){
					addError(ErrorKey.proxyClassNotListedAsDLC, className);
				}
			}
		}
	}
}
