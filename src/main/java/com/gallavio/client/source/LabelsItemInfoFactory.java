/*
 * Builds display text about an item's labels from a label membership store and a label-user store.
 * create() wires both from the application Controller and the repository singleton, while the
 * constructor accepts them directly. getLabelsText resolves a user tied to a label, and
 * getGeolocalizedLabelNames joins the names of an item's labels whose origin is geolocalized.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.LabelUsersStore;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;

import app.collection.NamedItem;

import app.mediametadata.MediaMetadataUtils;

public class LabelsItemInfoFactory {

    private final LabelsMembership itemLabels;
    private final LabelUsersStore labelDao;

    public LabelsItemInfoFactory(LabelsMembership itemLabels, LabelUsersStore labelDao) {
        this.itemLabels = itemLabels;
        this.labelDao = labelDao;
    }

    public static LabelsItemInfoFactory create() {
        final LabelsItemInfoFactory itemsInfoFactory = new LabelsItemInfoFactory(
            Controller.getInstance().getLabels().getStorage(),
            LabelUsersRepository.getInstance()
        );
        return itemsInfoFactory;
    }

    private static String userErrorMessage() {
        return "Error reading the user by userId";
    }


    /**
     * Returns the matching user's toString, or an empty string when no user is found or the lookup
     * throws IOException, which is logged.
     */
    public String getLabelsText(long labelUserId, String guid) {
        String result = "";
        try {
            NamedItem user = labelDao.getUserByLabelAndUserId(guid, labelUserId);
            if (null == user) {
                return result;
            }
            result = user.toString();
        } catch (IOException e) {
            AppLogger.errorWithCause("LabelsItemInfoFactory", LabelsItemInfoFactory::userErrorMessage, e);
        }
        return result;
    }

    public String getGeolocalizedLabelNames(Record item) {
        String geolocalizedLabels = "";

        // A record without an id column returns null; one with a blank guid or no label ids
        // returns an empty string.
        if (item.hasColumn("id")) {
            String guid = MediaMetadataUtils.getGuid(item);
            if (StringUtil.isNotBlank(guid)) {
                List<Long> labelIds = itemLabels.getLabelIdsForItem(guid);
                if (labelIds != null) {
                    // A new Labels is created per call and used only to look up each label's row;
                    // ids without a row are skipped.
                    Labels labels = new Labels();
                    for (Long labelId : labelIds) {
                        Record labelItem = labels.getLabelRow(labelId);
                        if (labelItem != null) {
                            if (labelItem.getValue(labelItem.getColumnIndex("origin"))
                                    .equals(Labels.Origin.GEOLOCALIZED.toString())) {
                                // Names of geolocalized labels are joined with "; " in the order
                                // the ids were returned, so Paris (geolocalized), Family (other)
                                // and Lyon (geolocalized) give "Paris; Lyon".
                                if (StringUtil.isBlank(geolocalizedLabels)) {
                                    geolocalizedLabels = labelItem.getString(labelItem.getColumnIndex("name"));
                                } else {
                                    geolocalizedLabels += "; " + labelItem.getString(labelItem.getColumnIndex("name"));
                                }
                            }
                        }

                    }
                }
            }
        } else {
            return null;
        }

        return geolocalizedLabels;
    }
}
