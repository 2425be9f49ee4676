/*
 * Gathers one batch of graph content: things, relations and literals in lists, plus three maps.
 * Two maps record which users and which groups a resource is shared with, and the third records
 * which groups a user belongs to. The plain add methods append to the lists. The share and
 * membership adders create a list for a key on first use and skip entries the list already
 * contains. The tuple getters flatten each map into pair rows, taking keys in SortUtil.ascending
 * order and values in insertion order. clear empties all six collections so the instance can be
 * filled again.
 */
package de.dfki.sds.aakg.kg.data;

import de.dfki.commons.sort.SortUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AAStuff {
    private List<AAThing> things = new LinkedList<>();
    private List<AARelation> relations = new LinkedList<>();
    private List<AALiteral> literals = new LinkedList<>();
    
    /**
     * Keyed by AARes, so lookups follow AARes equality: by id when it is positive, otherwise by
     * URI.
     */
    Map<AARes, List<AAUser>> share2users = new HashMap<>();
    Map<AARes, List<AAGroup>> share2groups = new HashMap<>();
    Map<AAUser, List<AAGroup>> user2groups = new HashMap<>();
    
    public AAStuff() {
    }

    /**
     * Keeps the given lists by reference, so later adds also change the caller's lists.
     */
    public AAStuff(List<AAThing> things, List<AARelation> relations, List<AALiteral> literals) {
        this.things = things;
        this.relations = relations;
        this.literals = literals;
    }
    
    public void addThing(AAThing thing) {
        this.things.add(thing);
    }
    
    public void addRelation(AARelation rel) {
        this.relations.add(rel);
    }
    
    public void addRelation(AARes s, AARes p, AARes o, AAUser owner) {
        addRelation(new AARelation(s, p, o, owner));
    }
    
    /**
     * Adds one relation per object, all with the same subject, property and owner. An empty
     * collection adds nothing.
     */
    public void addRelations(AARes s, AARes p, Collection<AARes> objects, AAUser owner) {
        for (AARes o : objects) {
            addRelation(new AARelation(s, p, o, owner));
        }
    }
    
    /**
     * The mirror of the method above: one relation per subject, all pointing to the same object.
     */
    public void addRelations(Collection<AARes> subjects, AARes p, AARes o, AAUser owner) {
        for (AARes s : subjects) {
            addRelation(new AARelation(s, p, o, owner));
        }
    }
    
    public void addLiteral(AALiteral lit) {
        this.literals.add(lit);
    }
    
    public void addLiteral(AARes s, AARes p, String l, AAUser owner) {
        addLiteral(new AALiteral(s, p, l, owner));
    }
    
    public Map<AARes, List<AAUser>> getShare2Users() {
        return share2users;
    }
    
    public List<AAResUserTupel> getShare2UserTuples() {
        List<AAResUserTupel> tuples = new LinkedList<>();
        // Keys follow SortUtil.ascending rather than HashMap iteration order. Within a key, users
        // keep the order in which they were added.
        List<AARes> resList = SortUtil.ascending(share2users.keySet());
        for (AARes res : resList) {
            List<AAUser> users = share2users.get(res);
            for (AAUser u : users) {
                tuples.add(new AAResUserTupel(res, u));
            }
        }
        return tuples;
    }
    
    public Map<AARes, List<AAGroup>> getShare2Groups() {
        return share2groups;
    }
    
    public List<AAResGroupTupel> getShare2GroupTuples() {
        List<AAResGroupTupel> tuples = new LinkedList<>();
        List<AARes> resList = SortUtil.ascending(share2groups.keySet());
        for (AARes res : resList) {
            List<AAGroup> groups = share2groups.get(res);
            for (AAGroup g : groups) {
                tuples.add(new AAResGroupTupel(res, g));
            }
        }
        return tuples;
    }
    
    public void addShare2User(AARes thing, AAUser user) {
        // Creates the key's list on the first share, so every key present has a non-empty list.
        List<AAUser> list = share2users.computeIfAbsent(thing, t -> new ArrayList<>());
        // Skips an entry that contains already finds, so sharing the same user with the same
        // resource twice records it once.
        if (!list.contains(user)) {
            list.add(user);
        }
    }
    
    public void addShare2Group(AARes thing, AAGroup group) {
        List<AAGroup> list = share2groups.computeIfAbsent(thing, t -> new ArrayList<>());
        if (!list.contains(group)) {
            list.add(group);
        }
    }
    
    public void addUser2Groups(AAUser user, AAGroup group) {        
        // Same create-then-skip-duplicates pattern as the share adders, keyed by user.
        List<AAGroup> list = user2groups.computeIfAbsent(user, u -> new ArrayList<>());
        if (!list.contains(group)) {
            list.add(group);
        }
    }
    
    public Map<AAUser, List<AAGroup>> getUser2groups() {
        return user2groups;
    }
    
    public List<AAUserGroupTupel> getUser2GroupTuples() {
        List<AAUserGroupTupel> tuples = new LinkedList<>();
        
        // One tuple is built per membership. For example, a user in two groups yields two rows
        // next to each other.
        List<AAUser> userList = SortUtil.ascending(user2groups.keySet());
        for (AAUser u : userList) {
            List<AAGroup> groups = user2groups.get(u);
            for (AAGroup g : groups) {
                tuples.add(new AAUserGroupTupel(u, g));
            }
        }
        
        return tuples;
    }

    /**
     * Empties the three lists and the three share and membership maps.
     */
    public void clear() {
        things.clear();
        relations.clear();
        literals.clear();
        share2users.clear();
        share2groups.clear();
        user2groups.clear();
    }
    
    public List<AAThing> getThings() {
        return things;
    }

    /**
     * Replaces the list by reference, so later addThing calls go into the new list.
     */
    public void setThings(List<AAThing> things) {
        this.things = things;
    }

    public List<AARelation> getRelations() {
        return relations;
    }

    public void setRelations(List<AARelation> relations) {
        this.relations = relations;
    }

    public List<AALiteral> getLiterals() {
        return literals;
    }

    public void setLiterals(List<AALiteral> literals) {
        this.literals = literals;
    }
    
}
