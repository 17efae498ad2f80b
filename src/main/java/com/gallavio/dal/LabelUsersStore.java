/*
 * Declares the label-membership storage operations: clearing, deleting per label, bulk inserting,
 * and reading a label's owner, its members, or one member by user id, all able to fail with
 * IOException.
 */
package com.gallavio.dal;

import com.gallavio.client.storage.Table;

import java.io.IOException;
import java.util.List;

import app.collection.NamedItem;

public interface LabelUsersStore {

    void reset() throws IOException;
    int deleteByLabelId(long labelId) throws IOException;
    void insertUsers(List<NamedItem> users) throws IOException, Table.BulkOperationException;
    NamedItem getOwnerByLabelId(long labelId) throws IOException;
    List<NamedItem> getUsersByLabelId(long labelId) throws IOException;
    NamedItem getUserByLabelAndUserId(String userId, long labelId) throws IOException;
}
