/*
 * Keeps a static, in-memory list of recognized sentences and their words, and keeps their
 * character offsets in step with an edited text. add builds a sentence from recognized text plus
 * per-word boxes, then recomputes each sentence's absolute start and end as running sums of text
 * lengths. TextChanged applies one edit (orignalCount chars at start replaced by addCount chars)
 * to the affected sentence and word, then recomputes offsets the same way. Word offsets are
 * relative to their sentence's start, while sentence offsets are absolute. Undo and Redo remove
 * and re-append the last sentence through a single saved node.
 */
package com.zenvetia.worldpenscan.manager;

import android.graphics.RectF;

import com.zenvetia.worldpenscan.model.SentenceNode;
import com.zenvetia.worldpenscan.model.WordNode;

import java.util.ArrayList;
import java.util.HashMap;

public class SentenceManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "SentenceManager";
    
    /**
     * List order is text order; sentence start and end offsets are derived from it.
     */
    private static ArrayList<SentenceNode> mSentencegList = new ArrayList<SentenceNode>();
    /**
     * Holds at most one node; a second Undo overwrites it, so only the latest undone sentence can
     * be redone.
     */
    private static SentenceNode mDiscardedNode = null;
    /**
     * Set once node 0 has become the merge buffer; reset by clear.
     */
    public static boolean hasBuffer = false;
    
    /**
     * Each map must hold a RectF under "rect" and the word String under "word", listed in text
     * order. Each word is searched for from the end of the previous one, so repeated words get
     * successive positions; for example, "to go to" with words to, go, to gives starts 0, 3 and 6.
     */
    public static void add(String result, ArrayList<HashMap<String, Object>> sentenceDetail) {
        // add one processed sentence into list if have result text
        SentenceNode node = new SentenceNode(result);
        int start = 0;
        for (HashMap<String, Object> res: sentenceDetail) {
            RectF box = (RectF)res.get("rect");
            String word = (String)res.get("word");
            WordNode wordNode = new WordNode(word);
            wordNode.leftBound = box.left;
            // A word not found in result gets start -1 and end one less than its length.
            wordNode.start = result.indexOf(word, start);
            wordNode.end = wordNode.start + word.length();
            start = wordNode.end;
            node.words.add(wordNode);
        }
        // once the list is full, the first node serves as a buffer that older sentences are merged into
        if (mSentencegList.size() == 10 && !hasBuffer) {
            hasBuffer = true;
            mSentencegList.get(0).words.clear();
        } else if (mSentencegList.size() == 11 && hasBuffer) {
            SentenceNode node0 = mSentencegList.get(0);
            SentenceNode node1 = mSentencegList.get(1);
            node0.data = node0.data + node1.data;
            mSentencegList.remove(1);
        }
        mSentencegList.add(node);
        CalculateHeadAndTailOfSentence();   
    }

    /**
     * Applies neither the buffer rule nor an offset recompute; call CalculateHeadAndTailOfSentence
     * afterwards if offsets matter.
     */
    public static void add(SentenceNode node) {
        mSentencegList.add(node);
    }

    public static SentenceNode get(int line) {
        return mSentencegList.get(line);
    }

    /**
     * Clears the node's words before dropping it from the list.
     */
    private static void remove(int line) {
        SentenceNode node = get(line);
        node.words.clear();
        mSentencegList.remove(line);
    }

    public static int nodeCount() {
        return mSentencegList.size();
    }

    /**
     * Sums the character lengths of all sentence texts, including the merged buffer node.
     */
    public static int totalWordsCount() {
        int count = 0;
        for (SentenceNode node : mSentencegList) {
            count += node.data.length();
        }
        return count;
    }

    /**
     * Resetting hasBuffer restarts the buffer rule in add; mDiscardedNode is kept, so Redo still
     * works.
     */
    public static void clear() {
        mSentencegList.clear();
        hasBuffer = false;
    }

    /**
     * sequence must be the text after the edit, since word and sentence data are re-read from it.
     * Example: sentences "ab" (0..2) and "cd" (2..4); inserting "x" at 3 (orignalCount 0, addCount
     * 1) gives "abcxd". Sentence 1 is found, its word "cd" (0..2) becomes 0..3 with data "cxd",
     * and the sentence end becomes 5.
     */
    public static void TextChanged(CharSequence sequence, int start, int orignalCount, int addCount) {
        SentenceNode sentence = null;
        WordNode word = null;    
        
        int startNodeIndex = GetSentenceIndex(start);
        int endNodeIndex = -1;
        // Bounds are inclusive, so an offset on a boundary resolves to the earlier sentence; an
        // edit starting beyond every sentence finds -1 and changes nothing.
        boolean sameSentence = (GetSentenceIndex(start) == GetSentenceIndex(start + orignalCount));
        if (sameSentence) {
            endNodeIndex = GetSentenceIndex(start + orignalCount);
            if (endNodeIndex != -1) {
                sentence = get(endNodeIndex);
            }
        } else {
            startNodeIndex = GetSentenceIndex(start);
            if (startNodeIndex != -1) {
                sentence = get(startNodeIndex);
            }
            endNodeIndex = GetSentenceIndex(start + orignalCount);
            if (endNodeIndex != -1) {
                // When the edit spans several sentences the start sentence is extended to the end
                // sentence's end, and the following sentences up to the end sentence are merged into it.
                if (sentence != null) {
                    sentence.end = get(endNodeIndex).end;
                    for (int i = endNodeIndex; i > startNodeIndex; i--) {
                        remove(i);
                    }
                }
            }           
        }
        if (sentence != null) {
            // Looks up the word that holds the end of the replaced range, converted to an offset
            // inside the sentence.
            int wordIndex = GetWordIndex(sentence, (start - sentence.start) + orignalCount);
            if (wordIndex != -1) {
                word = sentence.words.get(wordIndex);
                // Shifts the word end by the edit's size change, then clamps it to the word start
                // so a deletion leaves an empty word rather than a negative span.
                int tempEnd = (word.end - orignalCount) + addCount;
                if (tempEnd < word.start) {
                    tempEnd = word.start; 
                }
                // If the word would reach past the new text, it is emptied and placed at the text
                // length.
                if (sentence.start + word.start > sequence.length() || sentence.start + tempEnd > sequence.length()) {
                    word.data = "";
                    word.start = sequence.length();
                    word.end = sequence.length();
                } else {
                    word.data = new String(sequence.subSequence(sentence.start + word.start, sentence.start + tempEnd).toString().toCharArray());
                }
                // All following words shift by the same delta (the edited word keeps its start);
                // starts are clamped at 0 but ends are not.
                for (; wordIndex < sentence.words.size(); wordIndex++) {
                    WordNode tempWord = sentence.words.get(wordIndex);
                    if (tempWord != word) {
                        tempWord.start = (tempWord.start - orignalCount) + addCount;
                    }
                    if (tempWord.start < 0) {
                        tempWord.start = 0;
                    }
                    tempWord.end = (tempWord.end - orignalCount) + addCount;
                }
            }
            // The sentence end moves by the same amount, is clamped between the sentence start and
            // the text length, and then the sentence text is re-read.
            int tempSentenceEnd = (sentence.end - orignalCount) + addCount;
            if (tempSentenceEnd < sentence.start) {
                tempSentenceEnd = sentence.start; 
            }
            if (tempSentenceEnd > sequence.length()) {
                tempSentenceEnd = sequence.length();
            }
            sentence.data = new String(sequence.subSequence(sentence.start, tempSentenceEnd).toString().toCharArray());
            // Recomputing here moves every later sentence by the edit's size change.
            CalculateHeadAndTailOfSentence();
        }
    }
    
    /**
     * For example, texts of length 3 and 4 get 0..3 and 3..7. Word offsets are left alone because
     * they are relative to the sentence.
     */
    public static void CalculateHeadAndTailOfSentence() {
        int start = 0;
        int end = 0;
        for (SentenceNode node : mSentencegList) {
            end = start + node.data.length();
            node.start = start;
            node.end = end;
            start = end;
        }
    }

    /**
     * index is relative to the sentence start; bounds are inclusive, so a boundary offset matches
     * the earlier word, and -1 means no word covers it.
     */
    public static int GetWordIndex(SentenceNode sentence, int index) {
        for (WordNode word : sentence.words) {
            if (word.start <= index && index <= word.end) {
                return sentence.words.indexOf(word);
            }
        }
        return -1;
    }

    /**
     * index is an absolute text offset; returns the first sentence covering it, or -1.
     */
    public static int GetSentenceIndex(int index) {
        for (SentenceNode sentence : mSentencegList) {
            if (sentence.start <= index && index <= sentence.end) {
                return mSentencegList.indexOf(sentence);
            }
        }
        return -1;
    }

    /**
     * Removes the last sentence and returns its length so the caller can remove that many
     * characters. The other offsets need no recompute because only the tail went. On an empty list
     * it returns 0 and forgets any saved node.
     */
    public static int Undo() {
        int lastIndex = nodeCount() - 1;
        if (lastIndex >= 0 && lastIndex < mSentencegList.size()) {
            mDiscardedNode = mSentencegList.get(lastIndex);
            mSentencegList.remove(lastIndex);
            return mDiscardedNode.data.length();
        } else {
            mDiscardedNode = null;
            return 0;
        }
    }

    /**
     * Re-appends the saved node with the offsets it had before Undo and returns its text, or an
     * empty string if nothing is saved; offsets are not recomputed here.
     */
    public static String Redo() {
        String text = "";
        if (mDiscardedNode != null) {
            text = mDiscardedNode.data;
            mSentencegList.add(mDiscardedNode);
            mDiscardedNode = null;
        }
        return text;
    }

    private static void log(String msg) {
    }

}
