package com.sun.javacard.offcardverifier;

/**
 * Debug component (2.2): u2 string_count, utf8 strings (u2 length, bytes), u2 package_name_index,
 * u2 class_count, class_debug_info[]: u2 name, u2 access_flags, u2 location, u2 superclass_name, u2
 * source_file, u1 interface_count, u2 field_count, u2 method_count, u2 interface_names[],
 * field_debug_info[] (u2 name, u2 descriptor, u2 access_flags, u4 contents),
 * method_debug_info[] (u2 name, u2 descriptor, u2 access_flags, u2 location, u1 header_size, u2
 * body_size, u2 variable_count, u2 line_count, variable_info[] (u1 index, u2 name, u2 descriptor,
 * u2 start_pc, u2 length), line_info[] (u2 start_pc, u2 end_pc, u2 source_line)).
 */
class DebugComponent extends Safeptr {

    private int strings;

    DebugComponent(byte[] data) { super(data, "Debug"); }

    void verify() {
        Safeptr p = offset(0);
        strings = p.u2(0);
        p.advance(2);
        for (int i = 0; i < strings; i++)
            p.advance(2 + p.u2(0));
        string(p, 0);
        int classes = p.u2(2);
        p.advance(4);
        for (int c = 0; c < classes; c++) {
            string(p, 0);
            if (!Cap.Class.isEntry(p.u2(4)))
                throw new VerifierError("Debug.2", p.u2(4));
            if (p.u2(6) != 0xFFFF) string(p, 6);
            string(p, 8);
            int interfaces = p.u1(10);
            int fields = p.u2(11);
            int methods = p.u2(13);
            p.advance(15);
            for (int i = 0; i < interfaces; i++, p.advance(2))
                string(p, 0);
            for (int i = 0; i < fields; i++, p.advance(10)) {
                string(p, 0);
                string(p, 2);
            }
            for (int i = 0; i < methods; i++) {
                string(p, 0);
                string(p, 2);
                int loc = p.u2(6);
                int body = p.u2(9);
                if (loc != 0 && MethodDescriptor.findByOffset(loc) == null)
                    throw new VerifierError("Debug.3", loc);
                int vars = p.u2(11);
                int lines = p.u2(13);
                p.advance(15);
                for (int v = 0; v < vars; v++, p.advance(9)) {
                    string(p, 1);
                    string(p, 3);
                    if (p.u2(5) + p.u2(7) > body)
                        throw new VerifierError("Debug.4", loc, p.u2(5));
                }
                for (int l = 0; l < lines; l++, p.advance(6))
                    if (p.u2(0) > p.u2(2) || p.u2(2) >= body)
                        throw new VerifierError("Debug.4", loc, p.u2(0));
            }
        }
        if (!p.atComponentEnd())
            throw new VerifierError("Debug.5", size(), p.ofs);
    }

    private void string(Safeptr p, int at) {
        if (p.u2(at) >= strings)
            throw new VerifierError("Debug.1", p.u2(at), p.ofs + at);
    }
}
