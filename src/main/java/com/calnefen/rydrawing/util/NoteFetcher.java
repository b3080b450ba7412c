/*
 * Searches notes for a query by name and, for every type except TYPE_ALL, also through handwriting
 * recognition results from a service looked up with ARouter. Name matches come first, followed by
 * recognized notes in the service's order, and no note is listed twice. TYPE_FOLDER restricts both
 * parts to one folder.
 */
package com.calnefen.rydrawing.util;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.hwr.HwrService2;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.store.NoteDbHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteFetcher {
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_ALL = 2;
    public static final int TYPE_HWR = 3;

    public static List<Note> queryNotes(String query, int type, String folderUuid) {
        List<Note> result = new ArrayList<>();

        // TYPE_HWR and unknown types add no name matches, leaving only recognition results.
        switch (type) {
            case TYPE_FOLDER:
                result.addAll(NoteDbHelper.getNotesByNameAndParent(query, folderUuid));
                break;
            case TYPE_NOTE:
            case TYPE_ALL:
                result.addAll(NoteDbHelper.getNotesByName(query));
                break;
            default:
        }

        if (type != TYPE_ALL) {
            List<RecoResult> recoResults = new ArrayList<>();

            // If the lookup yields null, recoResults stays empty and only name matches are
            // returned.
            HwrService2 hwrService2 = (HwrService2) ARouter.getInstance().build("/hwr/service").navigation();
            if (hwrService2 != null) {
                recoResults = hwrService2.getResults(query);
            }

            Set<String> seenUuids = new HashSet<>();
            for (Note nameMatch : result) {
                seenUuids.add(nameMatch.getUuid());
            }

            for (RecoResult recoResult : recoResults) {
                // Set.add returns false for a uuid already seen, which drops notes already matched
                // by name as well as repeated recognition hits.
                if (!seenUuids.add(recoResult.getNoteUuid())) continue;
                Note note = NoteDbHelper.getNote(recoResult.getNoteUuid());
                if (note == null) continue;
                // Status 4 is filtered out here only for recognition results, not for name
                // matches.
                if (note.getStatus() == 4) continue;

                if (type == TYPE_FOLDER) {
                    // Keeps a note only when its parent matches folderUuid, either both empty or
                    // null, or equal. Example: folderUuid null with parent "" is kept, while
                    // folderUuid "f1" with an empty parent is skipped. An empty-string folderUuid
                    // skips root notes because it is not null.
                    if ((!TextUtils.isEmpty(note.getParentUuid()) && folderUuid == null)
                            || (TextUtils.isEmpty(note.getParentUuid()) && folderUuid != null)
                            || (!TextUtils.isEmpty(note.getParentUuid()) && !note.getParentUuid().equals(folderUuid))) {
                        continue;
                    }
                }

                result.add(note);
            }
        }

        return result;
    }
}
