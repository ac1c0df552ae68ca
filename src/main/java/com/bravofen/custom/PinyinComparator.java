/*
 * Orders SortModel entries so that "☆" comes first and "#" comes last. Entries in the same group
 * are then ordered by their sort letters, then by their inner sort letters.
 */
package com.bravofen.custom;

import com.bravofen.model.SortModel;

import java.util.Comparator;

/**
 * 按首字母排序通讯录："☆"（管理员/创建者）最前，A-Z居中，"#"最后；同字母再按拼音
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        int r = rank(o1.getSortLetters()) - rank(o2.getSortLetters());
        if (r != 0) return r;
        r = o1.getSortLetters().compareTo(o2.getSortLetters());
        if (r != 0) return r;
        String i1 = o1.getInnerSortLetters(), i2 = o2.getInnerSortLetters();
        // A null inner key on either side makes the two count as equal.
        return i1 == null || i2 == null ? 0 : i1.compareTo(i2);
    }

    private static int rank(String letters) {
        return "☆".equals(letters) ? 0 : "#".equals(letters) ? 2 : 1;
    }
}
