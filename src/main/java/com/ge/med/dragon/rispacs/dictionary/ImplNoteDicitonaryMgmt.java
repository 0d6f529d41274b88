/*
 * Web service for reading and replacing lists of note strings grouped by a note type name. Each
 * call first checks the type against a fixed list and rejects other types with a ServException.
 * The work is then handed to a new NoteDictionaryDAO.
 */
package com.ge.med.dragon.rispacs.dictionary;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;

import javax.jws.WebService;

@WebService(endpointInterface = "com.ge.med.dragon.rispacs.dictionary.NoteDictionaryMgmtOperations",
        targetNamespace = "http://rispacs.example/",
        name = "NoteDictionaryService")
public class ImplNoteDicitonaryMgmt implements NoteDictionaryMgmtOperations {
    @Override
    public String[] getNotes(String type) throws ServException {
        // A null type fails the check, because equalsIgnoreCase returns false for null.
        if (!isValidNoteType(type))
            throw new ServException("Invalid note type[" + type + "]");
        NoteDictionaryDAO noteDictionaryDAO = new NoteDictionaryDAO();
        return noteDictionaryDAO.getNoteItems(type);
    }

    @Override
    public void setNotes(String type, String[] notes, AuditCommon audit) throws ServException {
        if (!isValidNoteType(type))
            throw new ServException("Invalid note type[" + type + "]");

        NoteDictionaryDAO noteDictionaryDAO = new NoteDictionaryDAO();
        noteDictionaryDAO.saveNotes(type, notes);
    }

    /**
     * The match ignores case, but callers pass the type on unchanged, so the stored name keeps the
     * caller's casing.
     */
    private boolean isValidNoteType(String type) {
        return "ReDiagnoseNotes".equalsIgnoreCase(type) ||
                "BrakeNotes".equalsIgnoreCase(type) ||
                "CancelBrakeNotes".equalsIgnoreCase(type)
                || "QualityEventReason".equalsIgnoreCase(type) ||
                "QualityEventResult".equalsIgnoreCase(type) ||
                "Memo".equalsIgnoreCase(type);
    }
}
