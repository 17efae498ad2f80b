/*
 * Looks up a record's curation info, with a helper that stores that text as a Base642-encoded
 * client property and decodes it again on read. Reading and saving both go through
 * MediaMetadataUtils and the CURATION_INFO property.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.upload.model.SupportedClientProperty;

import app.codec.Base642;

import app.mediametadata.MediaMetadataUtils;

import java.util.Optional;

public interface CurationInfoProvider {

    public Optional<String> getCurationInfo(Record record);


    class CurationInfoUtil {

        public static Optional<String> readCurationInfo(Record record) {
            Optional<String> rawCurationInfo = MediaMetadataUtils.getClientProperty(record, SupportedClientProperty.CURATION_INFO);
            // An absent property yields an empty Optional without any decoding.
            if (rawCurationInfo.isPresent()) {
                return decodeCurationInfo(rawCurationInfo.get());

            }

            return Optional.empty();
        }

        public static Optional<String> decodeCurationInfo(String encodedCurationInfo) {
            if (encodedCurationInfo == null) {
                return Optional.empty();
            }

            // The decoded bytes become a String in the platform default charset, which matches the
            // getBytes() call in saveCurationInfo.
            return Optional.of(new String(Base642.decodeString(encodedCurationInfo)));

        }

        public static void saveCurationInfo(Long itemId, Table table, String curationInfoString) {
            // curationInfoString must be non-null or getBytes throws; the false flag is passed to
            // Base642 as given.
            String encodedCurationInfo = Base642.encodeToString(curationInfoString.getBytes(), false);
            MediaMetadataUtils.updateItemProperty(itemId, table, SupportedClientProperty.CURATION_INFO, encodedCurationInfo);
        }

    }
}
