/*
 * A container bean that carries the sets, maps and list an export collects; every field is null
 * until its setter is called, and no method here fills or checks them. The setters take the
 * concrete HashSet and HashMap classes, so callers must pass those types and not other Set or Map
 * implementations. Each getter returns the stored object itself, so changes made through it change
 * what is carried.
 */
package vkc.db.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * What an export of a category tree carries to the importing system, written as Objects.xml:
 * the categories, documents, groups and users, the categories' search queries (VKCSearchQuery by
 * category id) and the users' registered search queries.
 */
public class VKCMigrationObjects implements Serializable {

    /**
     * As HashSets, these four drop duplicate entries according to their elements' equals and
     * hashCode.
     */
    private HashSet migrationCategories;
    private HashSet migrationDocuments;
    private HashSet migrationGroups;
    private HashSet migrationUsers;
    private HashMap migrationCategoryQueries;
    /**
     * A List, unlike the sets above, so it keeps order and duplicate entries.
     */
    private List migrationUserQueries;

    public HashSet getMigrationCategories() {
        return migrationCategories;
    }

    public void setMigrationCategories(HashSet migrationCategories) {
        this.migrationCategories = migrationCategories;
    }

    public HashSet getMigrationDocuments() {
        return migrationDocuments;
    }

    public void setMigrationDocuments(HashSet migrationDocuments) {
        this.migrationDocuments = migrationDocuments;
    }

    public HashSet getMigrationGroups() {
        return migrationGroups;
    }

    public void setMigrationGroups(HashSet migrationGroups) {
        this.migrationGroups = migrationGroups;
    }

    public HashSet getMigrationUsers() {
        return migrationUsers;
    }

    public void setMigrationUsers(HashSet migrationUsers) {
        this.migrationUsers = migrationUsers;
    }

    public HashMap getMigrationCategoryQueries() {
        return migrationCategoryQueries;
    }

    public void setMigrationCategoryQueries(HashMap migrationCategoryQueries) {
        this.migrationCategoryQueries = migrationCategoryQueries;
    }

    public List getMigrationUserQueries() {
        return migrationUserQueries;
    }

    public void setMigrationUserQueries(List migrationUserQueries) {
        this.migrationUserQueries = migrationUserQueries;
    }
}
