/*
 * Holds one parsed class record: three related addresses (super, loader, domain) and a list of
 * static fields, on top of the inherited address, class name and trace. The class parser builds it
 * from the header line, then calls setAddress or addStaticMember once for each body line that
 * follows.
 */
package com.renvalor.lessbytes.entity;

import com.renvalor.lessbytes.parser.simpleheapdump.SimpleHeapDumpClassParser;

import java.util.ArrayList;
import java.util.List;

public class ClassUnit extends MemoryUnit {
    private MemoryAddress superType;
    private MemoryAddress loader;
    private MemoryAddress domain;

    private List<Field> staticMembers;

    public ClassUnit(String address, String classType, int trace) {
        super(address, classType, trace);
    }

    /**
     * Routes a body-line address to the field its line type names. STATIC and OTHER fall to the
     * default branch and are ignored, so static fields must go through addStaticMember. A repeated
     * line type overwrites the earlier address.
     */
    public void setAddress(SimpleHeapDumpClassParser.ClassLineType type, String address) {
        switch (type) {
            case SUPER:
                this.setSuperType(new MemoryAddress(address));
                break;
            case LOADER:
                this.setLoader(new MemoryAddress(address));
                break;
            case DOMAIN:
                this.setDomain(new MemoryAddress(address));
                break;
            default:
                break;
        }
    }

    /**
     * The list is created on first add, so it stays null for a class with no static lines.
     */
    public void addStaticMember(Field field) {
        if (this.staticMembers == null) {
            this.staticMembers = new ArrayList<Field>();
        }
        this.staticMembers.add(field);
    }

    public MemoryAddress getSuperType() {
        return superType;
    }

    public void setSuperType(MemoryAddress superType) {
        this.superType = superType;
    }

    public MemoryAddress getLoader() {
        return loader;
    }

    public void setLoader(MemoryAddress loader) {
        this.loader = loader;
    }

    public MemoryAddress getDomain() {
        return domain;
    }

    public void setDomain(MemoryAddress domain) {
        this.domain = domain;
    }

    public List<Field> getStaticMembers() {
        return staticMembers;
    }

    public void setStaticMembers(List<Field> staticMembers) {
        this.staticMembers = staticMembers;
    }
}
