/*
 * Holds one parsed object and the member fields read from the lines after its header. The member
 * list is created on the first addMember call and stays null until then.
 */
package com.renvalor.lessbytes.entity;

import java.util.ArrayList;
import java.util.List;

public class ObjectUnit extends MemoryUnit {
    private List<Field> members;

    public void addMember(Field field) {
        if (this.members == null) {
            this.members = new ArrayList<Field>();
        }
        this.members.add(field);
    }

    public List<Field> getMembers() {
        return members;
    }

    public void setMembers(List<Field> members) {
        this.members = members;
    }
}
