/*
 * Pairs a set of IPTC record types with display names, and forIptcTypes looks a type up by that
 * name. The match is exact and case-sensitive, so "Headline" gives IptcTypes.HEADLINE while
 * "headline" or an unknown name gives null.
 */
package com.dorvevik.uploader.meta;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;

public enum PixelIptcRecord {
    Caption(IptcTypes.CAPTION_ABSTRACT, "Caption/Abstract"),
    ObjectName(IptcTypes.OBJECT_NAME, "Object Name"),
    Headline(IptcTypes.HEADLINE, "Headline"),
    Keywords(IptcTypes.KEYWORDS, "Keywords"),
    DateCreated(IptcTypes.DATE_CREATED, "Date Created"),
    TimeCreated(IptcTypes.TIME_CREATED, "Time Created");

    private String id;
    private IptcTypes iptcTypes;

    PixelIptcRecord(IptcTypes iptcTypes, String id) {
        this.iptcTypes = iptcTypes;
        this.id = id;
    }

    public String getKey() {
        return id;
    }

    public static IptcTypes forIptcTypes(String id) {
        for (PixelIptcRecord record : PixelIptcRecord.values()) {
            if (record.getKey().equals(id)) {
                return record.iptcTypes;
            }
        }
        return null;
    }

}
