package com.sun.javacard.jcasm.cap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The shareable interfaces one SIO proxy class implements, each with its method signatures
 * (name + descriptor). Two proxies are equal when they implement the same interfaces.
 */
public class ProxySI {

    private Hashtable<String, Vector<String>> interfaces = new Hashtable<String, Vector<String>>();

    // a copy kept while groupSIs widens the proxy it was made from
    boolean spare = false;

    public ProxySI(String name, Vector<String> sigs) {
        addInto(name, sigs);
    }

    public ProxySI(ProxySI si) {
        interfaces.putAll(si.interfaces);
        spare = si.spare;
    }

    public Hashtable<String, Vector<String>> getAllInterfaces() {
        return interfaces;
    }

    public boolean alreadyImplementsInterface(String name) {
        return interfaces.containsKey(name);
    }

    /**
     * A method of the interface conflicts with one of the proxy when both have the same name and
     * parameters but another return type: one class cannot implement both.
     */
    public boolean conflict(String name, Vector<String> sigs) {
        Enumeration<Vector<String>> e = interfaces.elements();
        while (e.hasMoreElements()) {
            Vector<String> have = e.nextElement();
            for (int i = 0; i < have.size(); i++) {
                for (int j = 0; j < sigs.size(); j++) {
                    String a = have.elementAt(i);
                    String b = sigs.elementAt(j);
                    if (!a.equals(b) && withoutReturn(a).equals(withoutReturn(b))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String withoutReturn(String sig) {
        return sig.substring(0, sig.indexOf(')') + 1);
    }

    public void addInto(String name, Vector<String> sigs) {
        interfaces.put(name, sigs);
    }

    public boolean isSubsetOf(ProxySI si) {
        return si.interfaces.keySet().containsAll(interfaces.keySet());
    }

    /**
     * Each interface of the proxy with the signatures of its methods.
     */
    public Hashtable<String, Vector<String>> getSIMethodSignatureMappings() {
        return new Hashtable<String, Vector<String>>(interfaces);
    }

    public boolean equals(Object o) {
        return o instanceof ProxySI && ((ProxySI) o).interfaces.keySet().equals(interfaces.keySet());
    }

    public int hashCode() {
        return interfaces.keySet().hashCode();
    }
}
