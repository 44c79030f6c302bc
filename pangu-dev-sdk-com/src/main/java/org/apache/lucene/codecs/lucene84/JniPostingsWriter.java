/*
 * Lucene 8.4 postings writer that hands almost all postings encoding to a native SegmentFields
 * handle taken from the SegmentWriteState. The constructor creates the doc file through that
 * handle, plus the pos and pay files when the segment needs them, with Lucene index headers built
 * in Java. Callers first call init for the terms file, then setField per field, then writeTerm and
 * encodeTerm per term, and finally close. The shared state that links these calls is fieldId, the
 * stream flags and lastState.
 */
package org.apache.lucene.codecs.lucene84;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.codecs.BlockTermState;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.NormsProducer;
import org.apache.lucene.codecs.PostingsWriterBase;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.index.speedup.SegmentFields;
import org.apache.lucene.store.ByteArrayDataOutput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FilterDirectory;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.TrackingDirectoryWrapper;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.UnicodeUtil;

public class JniPostingsWriter extends PostingsWriterBase {
    /**
     * Baseline state for delta encoding, used at each field start and whenever encodeTerm is asked
     * for absolute values.
     */
    final static Lucene84PostingsFormat.IntBlockTermState emptyState = new Lucene84PostingsFormat.IntBlockTermState();
    /**
     * Previous term's state within the current block; encodeTerm writes file-pointer deltas
     * against it.
     */
    Lucene84PostingsFormat.IntBlockTermState lastState;
    
    /** Current field. */
    protected FieldInfo fieldInfo;

    /** {@code fieldInfo.getIndexOptions()} */
    protected IndexOptions indexOptions;

    private boolean writeFreqs;
    private boolean writePositions;
    private boolean writePayloads;
    private boolean writeOffsets;

    private Directory dir;
    private SegmentWriteState state;

    /**
     * Native ids: segmentId is fixed per writer, and fieldId is replaced by each setField call.
     */
    private long segmentId;
    private long fieldId;
    private SegmentFields nativeFields;

    /**
     * Reused term buffer; it is only grown, so bytes past the current term's length may be left
     * over from earlier terms.
     */
    private byte[] curTerm;
    /**
     * Output slots the native writeTerm fills, read back in the fixed order used in writeTerm.
     */
    private long[] retStates;

    public JniPostingsWriter(SegmentWriteState state) throws IOException {
        super();

        curTerm = new byte[8];
        retStates = new long[8];

        dir = state.directory;
        this.state = state;
        segmentId = state.getSegmentId();
        nativeFields = state.getSegmentFields();

        String docFileName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, "doc");
        BytesRef header = getHeader("Lucene84PostingsWriterDoc", Lucene84PostingsFormat.VERSION_CURRENT,
                                    state.segmentInfo.getId(), state.segmentSuffix);
        // Native code writes by filesystem path, so the directory must unwrap to an FSDirectory;
        // it must also be a TrackingDirectoryWrapper, or the casts below fail.
        String path = Paths.get(((FSDirectory) FilterDirectory.unwrap(dir)).getDirectory().toString(), docFileName).toString();
        int ret = nativeFields.createDocFile(state.getSegmentId(), path, header.bytes, header.length);
        if (ret != 0) {
            throw new IOException("Create doc file ["+ docFileName + "] failed! ret=" + ret);
        }
        ((TrackingDirectoryWrapper) dir).trackFile(docFileName);
        // A pos file is only needed when some field indexes positions, and a pay file only when
        // payloads or offsets also occur.
        if (state.fieldInfos.hasProx()) {
            String posFileName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, "pos");
            header = getHeader("Lucene84PostingsWriterPos", Lucene84PostingsFormat.VERSION_CURRENT, state.segmentInfo.getId(),
                               state.segmentSuffix);
            path = Paths.get(((FSDirectory) FilterDirectory.unwrap(dir)).getDirectory().toString(), posFileName).toString();
            ret = nativeFields.createPosFile(state.getSegmentId(), path, header.bytes, header.length);
            if (ret != 0) {
                throw new IOException("Create pos file ["+ posFileName +"] failed! ret=" + ret);
            }

            ((TrackingDirectoryWrapper) dir).trackFile(posFileName);

            if (state.fieldInfos.hasPayloads() || state.fieldInfos.hasOffsets()) {
                String payFileName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, "pay");
                header = getHeader("Lucene84PostingsWriterPay", Lucene84PostingsFormat.VERSION_CURRENT, state.segmentInfo.getId(),
                                   state.segmentSuffix);
                path = Paths.get(((FSDirectory) FilterDirectory.unwrap(dir)).getDirectory().toString(), payFileName).toString();
                ret = nativeFields.createPayFile(state.getSegmentId(), path, header.bytes, header.length);
                if (ret != 0) {
                    throw new IOException("Create pay file ["+ payFileName + "] failed! ret=" + ret);
                }

                ((TrackingDirectoryWrapper) dir).trackFile(payFileName);
            }
        }
    }

    /**
     * Writes the standard index header into a scratch array and returns only the bytes actually
     * written, so the native side gets the exact header length.
     */
    private BytesRef getHeader(String codecName, int version, byte[] id, String suffix) throws IOException {
        byte[] header = new byte[maxHeaderLength(codecName, id, suffix)];
        ByteArrayDataOutput out = new ByteArrayDataOutput(header);
        CodecUtil.writeIndexHeader(out, codecName, version, id, suffix);

        return new BytesRef(header, 0, out.getPosition());
    }

    /**
     * Upper bound on header size, using 3 bytes per UTF-16 char; for example
     * "Lucene84PostingsWriterDoc" (25 chars) with a 16-byte id and an empty suffix gives
     * 4+75+4+16+0 = 99 bytes.
     */
    private int maxHeaderLength(String codecName, byte[] id, String suffix) {
        final int codecMagicLen = 4;
        final int codecLen = UnicodeUtil.maxUTF8Length(codecName.length());
        final int versionLen = 4;
        final int idLen =  id.length;
        final int suffixLen = UnicodeUtil.maxUTF8Length(suffix.length());

        return codecMagicLen + codecLen + versionLen + idLen + suffixLen;
    }

    private void copyTerm(BytesRef term) {
        if (curTerm.length < term.length) {
            // Oversizing amortizes growth over terms of increasing length.
            curTerm = new byte[ArrayUtil.oversize(term.length + 1, 1)];
        }

        System.arraycopy(term.bytes, term.offset, curTerm, 0, term.length);
    }
        
    @Override
    public void init(IndexOutput termsOut, SegmentWriteState state) throws IOException {
        // Terms-file header and block size, written in the form the Lucene84 terms reader expects.
        CodecUtil.writeIndexHeader(termsOut, "Lucene84PostingsWriterTerms", Lucene84PostingsFormat.VERSION_CURRENT,
                                   state.segmentInfo.getId(), state.segmentSuffix);
        termsOut.writeVInt(Lucene84PostingsFormat.BLOCK_SIZE);
    }
    
    @Override
    public BlockTermState writeTerm(BytesRef term, TermsEnum termsEnum, FixedBitSet docsSeen, NormsProducer norms) throws IOException {
        copyTerm(term);
        // The term length is passed explicitly because curTerm can be longer than the term.
        int ret = nativeFields.writeTerm(fieldId, curTerm, 0, term.length, retStates);
        if (ret != 0) {
            throw new IOException("Write term[" + new String(term.bytes, term.offset, term.length) + "] failed! ret=" + ret);
        }

        Lucene84PostingsFormat.IntBlockTermState state = new Lucene84PostingsFormat.IntBlockTermState();
        state.docFreq = (int) retStates[0];
        state.totalTermFreq = retStates[1];
        state.docStartFP = retStates[2];
        state.posStartFP = retStates[3];
        state.payStartFP = retStates[4];
        state.singletonDocID = (int) retStates[5];
        state.skipOffset = retStates[6];
        state.lastPosBlockOffset = retStates[7];

        return state;
    }

    @Override
    public void encodeTerm(long[] longs, DataOutput out, FieldInfo fieldInfo, BlockTermState _state, boolean absolute) throws IOException {
        Lucene84PostingsFormat.IntBlockTermState state = (Lucene84PostingsFormat.IntBlockTermState)_state;
        // Resetting to the empty baseline makes the deltas equal the raw file pointers.
        if (absolute) {
            lastState = emptyState;
        }

        // For example, a previous docStartFP of 100 and a current one of 140 store 40.
        longs[0] = state.docStartFP - lastState.docStartFP;
        if (writePositions) {
            longs[1] = state.posStartFP - lastState.posStartFP;
            if (writePayloads || writeOffsets) {
                longs[2] = state.payStartFP - lastState.payStartFP;
            }
        }
        if (state.singletonDocID != -1) {
            out.writeVInt(state.singletonDocID);
        }
        if (writePositions) {
            if (state.lastPosBlockOffset != -1) {
                out.writeVLong(state.lastPosBlockOffset);
            }
        }
        if (state.skipOffset != -1) {
            out.writeVLong(state.skipOffset);
        }
        lastState = state;
    }

    /**
     * Must run before this field's terms are written: it resolves the native field id (0 means
     * unknown), tells the native side which streams to write, and resets the delta baseline.
     */
    @Override
    public int setField(FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
        fieldId = nativeFields.getFieldId(segmentId, fieldInfo.name);
        if (fieldId == 0) {
            throw new RuntimeException("Cannot find field id for field name[" + fieldInfo.name + "]");
        }
        indexOptions = fieldInfo.getIndexOptions();
        // IndexOptions are ordered, so each flag holds for its level and every richer one.
        writeFreqs = indexOptions.compareTo(IndexOptions.DOCS_AND_FREQS) >= 0;
        writePositions = indexOptions.compareTo(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS) >= 0;
        writeOffsets = indexOptions.compareTo(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS) >= 0;
        writePayloads = fieldInfo.hasPayloads();

        int ret = nativeFields.flushField(fieldId, writeFreqs, writePositions, writeOffsets, writePayloads);
        if (ret != 0) {
            throw new RuntimeException("Flush segment[" + segmentId + "] field[" + fieldId + "] failed!");
        }

        lastState = emptyState;
        if (writePositions) {
            // Number of metadata longs per term; for example, positions without payloads or
            // offsets gives 2.
            return writePayloads || writeOffsets ? 3 : 2;
        } else {
            return 1;
        }
    }

    @Override
    public void close() throws IOException {
        // Passes Lucene's footer magic to the native call that closes the segment's files.
        int ret = nativeFields.closeIndexFiles(state.getSegmentId(), CodecUtil.FOOTER_MAGIC);
        if (ret != 0) {
            throw new IOException("Close index files failed");
        }
    }

    /**
     * Reports on whichever field setField selected last; -1 from the native call marks an invalid
     * field id.
     */
    public int getUniqueDocCnt() throws IOException {
        int uniqueDocCnt = nativeFields.getUniqueDocCnt(fieldId);
        if (uniqueDocCnt == -1) {
            throw new IOException("Get unique doc cnt failed due to invalid field id:" + fieldId);
        }
        return uniqueDocCnt;
    }
}
