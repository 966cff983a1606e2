/*
 * Splits words written without spaces into space-separated words found in tries, returning each
 * split with a stemmed form in a WordSplitHolder. getWordSplit preprocesses the query: a query of
 * one token goes to splitWords, and a query of several tokens goes to
 * splitWordsForMultiTokensColumn, which splits each token and combines the results. splitWords
 * leaves a token whole when a user tree already holds it exactly and user-dictionary splitting is
 * off; otherwise wordBreak tries splits into whole trie words, first on each user tree and then on
 * the dictionary trie. Atomic splitting is used only when no dictionary split was found and it is
 * allowed. Splits that equal the input or contain a one-letter word are never recorded.
 */
package com.zoho.nlp.matchfinder.wordsplitter;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.matchfinder.LookupStatus;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.englishdict.EnglishDictUtil;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.treedatastructure.trie.Trie;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WordSplitterUtil
{
    private static final Logger LOGGER = Logger.getLogger(WordSplitterUtil.class.getName());

	public static WordSplitHolder getWordSplit( String query, Boolean useUserDictForSplit)
	{
        // An empty array means no user trees, so only the English dictionary trie is used.
        Trie[] userBasedTrie = new Trie[0];

		return getWordSplit( query, useUserDictForSplit, userBasedTrie );
	}


	public static WordSplitHolder getWordSplit( String query, Boolean useUserDictForSplit, TreeInterface... userBasedTrie )
	{
        // When no English trie has been loaded this is null, and splitting a non-empty token then
        // fails inside wordBreak, which splitWords catches and logs, giving no splits.
        Trie trie = EnglishDictUtil.getEnglishDictTrie();

		String preProcessedQuery = TreeUtil.preProcessValue( query );
		String[] preProcessedQueryTokens = TreeUtil.splitByWhiteSpace( preProcessedQuery );

		// Both paths allow dictionary splits and forbid atomic splits.
		if( preProcessedQueryTokens.length > 1 )
		{
			return splitWordsForMultiTokensColumn( preProcessedQuery, preProcessedQueryTokens, trie, true, false, useUserDictForSplit, userBasedTrie );
		} else
		{
			return splitWords( preProcessedQuery, trie, true, false, useUserDictForSplit, userBasedTrie );
		}
	}

	/**
	 * Builds the product of each token's splits; for "icecream sales", where "icecream" splits to
	 * "ice cream" and "sales" has no split, the result is "ice cream sales", and two splits for
	 * each of two tokens give four phrases.
	 */
	public static WordSplitHolder splitWordsForMultiTokensColumn(String preProcessedToken, String[] preProcessedColTokens, TreeInterface tree, Boolean dictBreakAllowed, Boolean nonDictBreakAllowed, Boolean useUserDictForSplit, TreeInterface... userBasedTrie)
	{
		LinkedHashSet<String> splitTokens = new LinkedHashSet<String>();

		for( String token : preProcessedColTokens )
		{
			WordSplitHolder wordSplitHolder = splitWords( token, tree, dictBreakAllowed, nonDictBreakAllowed, useUserDictForSplit, userBasedTrie );

			Set<String> tempSplitWords = new LinkedHashSet<String>(Arrays.asList(wordSplitHolder.getSplitWords()));
			if( tempSplitWords.isEmpty() )
			{
				// A token with no split stands for itself, so it does not empty the whole product.
				tempSplitWords.add( token );
			}

			// Combine every phrase built so far with every split of the current token
			if( splitTokens.size() > 0 )
			{
				// The earlier phrases are copied before the set is rebuilt, so each new phrase
				// extends exactly one earlier phrase by one split of the current token.
				LinkedHashSet<String> tempPreviousPhrases = (LinkedHashSet<String>) splitTokens.clone();
				splitTokens = new LinkedHashSet<String>();
				for( String tempPhrase : tempPreviousPhrases )
				{
					for( String tempNextPhrase : tempSplitWords )
					{
						splitTokens.add( tempPhrase + " " + tempNextPhrase );
					}
				}

			}else{
				for( String tempPhrase : tempSplitWords )
				{
					splitTokens.add( tempPhrase );
				
				}
			}
		}

		// Drops the phrase equal to the whole preprocessed query, which arises when no token was
		// split and the joined tokens match it.
		splitTokens.remove( preProcessedToken );

		Set<Pair<String,String>> splitWordStemmedSplitWordSet = new LinkedHashSet<>();
		// Here each whole phrase is stemmed in one call, unlike wordBreak, which stems word by
		// word.
		updateSplitWordStemmedSplitWordSetWithStemming(splitTokens, splitWordStemmedSplitWordSet,  preProcessedToken);

		return new WordSplitHolder( preProcessedToken, splitWordStemmedSplitWordSet );
	}


	public static WordSplitHolder splitWords( String preProcessedToken, TreeInterface tree, Boolean dictWordBreakAllowed, Boolean nonDictWordBreakAllowed, Boolean useUserDictMatchForSplit, TreeInterface... userBasedTrie )
	{

		Set<Pair<String,String>> splitWordStemmedSplitWordSet = new LinkedHashSet<>();

		Boolean doSplitting = true;
		// A token the user trees already hold as an exact match is left unsplit unless
		// user-dictionary splitting is on; the holder then has no splits.
		if ( !useUserDictMatchForSplit && isExacthMatchPresent(preProcessedToken, userBasedTrie) )
		{
			doSplitting = false;
		}  
		if( doSplitting )
		{

			try
			{
				// If an exception occurs, it is logged and only the pairs added before it are
				// kept.
				wordBreak( preProcessedToken, tree, splitWordStemmedSplitWordSet, dictWordBreakAllowed, nonDictWordBreakAllowed, userBasedTrie );
			} catch( Exception e )
			{
				LOGGER.log(Level.SEVERE, "Exception occured while getting splitwords for " + preProcessedToken, e);
			}
		}


		return new WordSplitHolder( preProcessedToken, splitWordStemmedSplitWordSet );
	}


	private static Boolean isExacthMatchPresent(String preProcessedToken, TreeInterface... userBasedTrie) {

		if(preProcessedToken == null) {
			return Boolean.FALSE;
		}

		// Null trees are skipped, and the first tree with a non-empty EXACT set decides the
		// result.
		for (TreeInterface tree : userBasedTrie) {

			if (tree == null) {
				continue;
			}

			Map<MatchType, Set<Leaf>> matchTypeVSLeaves = tree.search(preProcessedToken);

			if (matchTypeVSLeaves != null) {
				Set<Leaf> leaves = matchTypeVSLeaves.get(MatchType.EXACT);
				if (leaves != null && leaves.size() > 0) {
					return Boolean.TRUE;
				}
			}
		}

		return Boolean.FALSE;
	}


	/**
	 * Stems each word of a split separately and joins them with single spaces; the stemmed form
	 * becomes null when it equals the split or the original token, ignoring case.
	 */
	private static void updateStemmedSplitWords(Set<String> splitWords, Set<Pair<String,String>> splitWordStemmedSplitWordSet, String orgToken) {
		for(String splitWord : splitWords) {
			if(splitWord !=null) {
				String[] tokens = TreeUtil.splitByWhiteSpace(splitWord);
				StringBuilder stringBuilder = new StringBuilder("");
				for(String token : tokens) {
					String stemmedToken = TreeUtil.getStemmedValue(token);
					stringBuilder.append(stemmedToken).append(" ");
				}

				String stemmedSplitWord = stringBuilder.toString().trim();
				if(stemmedSplitWord.equalsIgnoreCase(splitWord) || stemmedSplitWord.equalsIgnoreCase(orgToken)) {
					stemmedSplitWord = null;
				}

				// A split equal to the original token, ignoring case, is not added.
				if(!orgToken.equalsIgnoreCase(splitWord)){
					Pair<String,String>splitWordStemmedSplitWord = new Pair<>(splitWord, stemmedSplitWord);
					splitWordStemmedSplitWordSet.add(splitWordStemmedSplitWord);
				}
								
			}
		}
	}

	/**
	 * Used for atomic splits, which are stored without a stemmed form.
	 */
	private static void updateSplitWordStemmedSplitWordSetWithoutStemming(Set<String> splitWords, Set<Pair<String,String>> splitWordStemmedSplitWordSet, String orgToken) {
		for(String splitWord : splitWords) {
				
			if(!orgToken.equalsIgnoreCase(splitWord)){
				Pair<String,String>splitWordStemmedSplitWord = new Pair<>(splitWord, null);
				splitWordStemmedSplitWordSet.add(splitWordStemmedSplitWord);
			}
								
		}
	}

	/**
	 * The stemmed form is cleared only when it equals the original token; a stem equal to the
	 * split itself is kept.
	 */
	private static void updateSplitWordStemmedSplitWordSetWithStemming(Set<String> splitWords, Set<Pair<String,String>> splitWordStemmedSplitWordSet,String orgToken) {
		for(String splitWord : splitWords) {
			String stemmedSplitWord = TreeUtil.getStemmedValue(splitWord);
			if(stemmedSplitWord.equalsIgnoreCase(orgToken)) {
				stemmedSplitWord = null;
			}

			if(!orgToken.equalsIgnoreCase(splitWord)){
				Pair<String,String>splitWordStemmedSplitWord = new Pair<>(splitWord, stemmedSplitWord);
				splitWordStemmedSplitWordSet.add(splitWordStemmedSplitWord);
			}
		}
	}

	public static void wordBreak( String str, TreeInterface dictTree, Set<Pair<String, String>> splitWordStemmedSplitWordSet, Boolean dictWordBreakAllowed, Boolean nonDictWordBreakAllowed, TreeInterface... userBasedTree)
	{

		// Break the string in all possible ways and store the result in targetWords
		Set<String> targetWords = new LinkedHashSet<String>();
		if (dictWordBreakAllowed) {
			dictWordBreakUtil(str, dictTree, targetWords, userBasedTree);
		}
		// If dictionary breaking is off, targetWords is empty here and nothing is added.
		updateStemmedSplitWords(targetWords,splitWordStemmedSplitWordSet, str);


		// Fall back to atomic splitting when no dictionary split was found
		if( targetWords.isEmpty() && nonDictWordBreakAllowed )
		{
			// A fresh set keeps the atomic splits apart from the dictionary pass.
			targetWords = new LinkedHashSet<String>();
			atomicWordBreakUtil( str, dictTree, targetWords, userBasedTree );
			updateSplitWordStemmedSplitWordSetWithoutStemming(targetWords, splitWordStemmedSplitWordSet,  str);
		}

	}

	/**
	 * Splits the string using each user based tree first and then the dictionary tree.
	 *
	 * @param str
	 * @param dictTree
	 * @param targetWords
	 * @param userBasedTree
	 */
	private static void dictWordBreakUtil(String str, TreeInterface dictTree,
			Set<String> targetWords, TreeInterface... userBasedTree)
	{

		// All trees write into one LinkedHashSet, so user-tree splits come first and a split found
		// in several trees is kept once.
		for (TreeInterface tree : userBasedTree)
		{
			// Each tree gets its own counter starting at 0.
			dictWordBreakUtil(str, str, str.length(), "", tree, targetWords, 0);
		}

		dictWordBreakUtil(str, str, str.length(), "", dictTree, targetWords, 0);
	}

	/**
	 *
	 * @param orgStr
	 * @param str
	 * @param n
	 * @param result
	 * @param dataTree
	 * @param targetWords
	 * @param safetyCounter
	 */
	public static void dictWordBreakUtil(String orgStr, String str, int n, String result,
			TreeInterface dataTree, Set<String> targetWords, int safetyCounter)
	{
		// The counter is wrapped in a one-element array so that every recursive call increments
		// the same count.
		dictWordBreakUtil(orgStr, str, n, result, dataTree, targetWords, new int[] { safetyCounter });
	}

	private static void dictWordBreakUtil(String orgStr, String str, int n, String result,
			TreeInterface dataTree, Set<String> targetWords, int[] safetyCounter)
	{
		// Caps the work at 100. The counter is shared by the whole recursion, so it limits
		// the total number of matching prefixes followed.
		if (safetyCounter[0] >= 100)
		{
			return;
		}

		// Tries every prefix length and recurses on the rest after each matching prefix, giving
		// every split into whole trie words; with trie words ice, cream and icecream, "icecream"
		// yields "ice cream", while the single match "icecream" equals the input and is not
		// recorded.
		for (int i = 1; i <= n; i++)
		{
			String prefix = str.substring(0, i);
			// Only a MATCH status counts as a word here.
			LookupStatus status = dataTree.contains(prefix);

			if (status == LookupStatus.MATCH)
			{
				// If the remaining string is a word in the dictionary, record the split
				if (i == n)
				{
					// Add it to result
					result += prefix;
					String targetWord = result.trim();
					if(!targetWord.equals(orgStr)) {
						// Splits containing a one-letter word, such as "a pple", are dropped.
						if(havingWordsWithSingleCharacter(targetWord)) {
							targetWords.add(result.trim());
						}
						
					}
					return;
				}

				// The counter counts prefixes followed across the whole search; once it reaches
				// 100, every remaining call returns at once, so long inputs may yield only some of
				// their splits.
				safetyCounter[0]++;
				dictWordBreakUtil(str, str.substring(i, n), n - i, result + prefix + " ", dataTree,
						targetWords, safetyCounter);

			} 
		}
	}


	private static void atomicWordBreakUtil(String str, TreeInterface dictTree,
			Set<String> targetWords, TreeInterface... userBasedTree)
	{

		for (TreeInterface tree : userBasedTree)
		{
			// Each tree starts a separate chain with its own counter at 0.
			atomicWordBreakUtil(str, str, str.length(), "", tree, targetWords, 0);
		}

		atomicWordBreakUtil(str, str, str.length(), "", dictTree, targetWords, 0);
	}

	/**
	 *
	 * @param orgStr
	 * @param str
	 * @param n
	 * @param result
	 * @param dataTree
	 * @param targetWords
	 * @param safetyCounter
	 */
	public static void atomicWordBreakUtil(String orgStr, String str, int n, String result,
			TreeInterface dataTree, Set<String> targetWords, int safetyCounter)
	{

		// The counter is passed by value, and each call recurses at most once, so this caps one
		// chain at 100 pieces and each tree yields at most one split.
		if (safetyCounter >= 100)
		{
			return;
		}

		// getDictIndex always returns a pair starting at 0, so the piece is a leading slice of str
		// and its end is at least 1 for a non-empty str.
		Pair<Integer, Integer> prefixStartEnd = getDictIndex(str, dataTree);
		if (prefixStartEnd != null)
		{
			String prefix = str.substring(prefixStartEnd.getFirst(), prefixStartEnd.getSecond());

			int i = prefixStartEnd.getSecond();

			// If the prefix reaches the end of the string, record the split
			if (i == n)
			{
				// Add it to result
				result += prefix;
				// Splitting the whole string into one piece reproduces the original, which is not
				// recorded.
				if (!result.trim().equals(orgStr))
				{
					String targetWord = result.trim();
					if(havingWordsWithSingleCharacter(targetWord)) {
						targetWords.add(targetWord);
					}
				}
				return;
			}

			safetyCounter++;
			atomicWordBreakUtil(str, str.substring(i, n), n - i, result + prefix + " ", dataTree,
					targetWords, safetyCounter);
		}
	}


	/**
	 * Returns FALSE when any whitespace token is one character long and TRUE otherwise, including
	 * for null; callers keep a split only on TRUE.
	 */
	private static Boolean havingWordsWithSingleCharacter(String word) {
		if(word != null) {
            String[] tokens = TreeUtil.splitByWhiteSpace(word);
            for(String token : tokens) {
                if(token.length() == 1) {
                    return Boolean.FALSE;
                }
            }
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns the start and end index of the leading part of the word to split off:
	 * the longest dictionary prefix if there is one, otherwise the part before the
	 * first dictionary word found inside, otherwise the whole word.
	 *
	 * @param word
	 * @param dataTree
	 * @return
	 */
	public static Pair<Integer, Integer> getDictIndex(String word, TreeInterface dataTree)
	{

		// Looks for the longest trie word at the start first; with ice and icecream in the trie,
		// "icecreamx" gives (0, 8).
		for (int i = word.length(); i > 0; i--)
		{
			String subWord = word.substring(0, i);
			LookupStatus status = dataTree.contains(subWord);
			if (status == LookupStatus.MATCH)
			{
				return new Pair<>(0, i);
			}
		}

		// With no word at the start, each later start position is scanned; a MIS_MATCH ends the
		// scan from that start, while other non-MATCH statuses keep extending the substring.
		for (int i = 0; i < word.length(); i++)
		{
			for (int j = i + 1; j <= word.length(); j++)
			{
				String subWord = word.substring(i, j);
				LookupStatus status = dataTree.contains(subWord);

				if (status == LookupStatus.MATCH)
				{
					if (i > 0)
					{
						// If "cream" is the first word found inside "xxcream", the result is (0,
						// 2), splitting off "xx" so that the next step can match "cream".
						return new Pair<>(0, i);
					}
				} else if (status == LookupStatus.MIS_MATCH)
				{
					break;
				}
			}
		}
		// With no trie word anywhere, the whole word is one piece; at the top level this equals
		// the input, so no atomic split is recorded.
		return new Pair<>(0, word.length());
	}

}
