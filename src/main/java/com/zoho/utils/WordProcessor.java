package com.zoho.utils;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.engine.POSTagger;
import com.zoho.nlp.matchfinder.LookupStatus;
import com.zoho.nlp.matchfinder.englishdict.EnglishDictUtil;
import com.zoho.nlp.resource.models.ModelHandler;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WordProcessor {

	public static final List<Rule> PLURALIZEPATTERNS = new ArrayList<Rule>();

	public static final BidirectionalMap<String, String> IRREGULARWORDS = new BidirectionalMap<String, String>();

	/* List of words with same singular and plural form are handled here */
	public static final List<String> EXCEPTIONAL_WORDS = new ArrayList<String>();

	private static final Logger LOGGER = Logger.getLogger(WordProcessor.class.getName());

	static {

		/* Pluralize patterns */
		PLURALIZEPATTERNS.add(new Rule("(.*)ss$", "$1sses"));
		// Rules are tried in list order and the first one that matches wins, so specific endings
		// must stay ahead of general ones such as the final "s" rule.
		PLURALIZEPATTERNS.add(new Rule("(.*)sh$", "$1shes"));
		PLURALIZEPATTERNS.add(new Rule("(.*)ch$", "$1ches"));
		PLURALIZEPATTERNS.add(new Rule("(.*)x$", "$1xes"));
		PLURALIZEPATTERNS.add(new Rule("(.*)z$", "$1zes"));
		PLURALIZEPATTERNS.add(new Rule("(.*)o$", "$1oes"));
		// Placed ahead of the final "s" rule so words ending in "us" become "i" rather than
		// "uses".
		PLURALIZEPATTERNS.add(new Rule("(.*)us$", "$1i"));
		PLURALIZEPATTERNS.add(new Rule("(.*)is$", "$1es"));
		// Placed ahead of the "on" rule so words like "nation" become "nations" instead of
		// "natia".
		PLURALIZEPATTERNS.add(new Rule("((.*)([t|s|n|g]))ion$", "$1ions"));
		PLURALIZEPATTERNS.add(new Rule("(.*)on$", "$1a"));
		PLURALIZEPATTERNS.add(new Rule("(.*)f$", "$1ves"));
		// With the "f" rule before it, a word ending in "fe" only reaches this rule if "f" does
		// not match, which "fe" never does.
		PLURALIZEPATTERNS.add(new Rule("(.*)fe$", "$1ves"));
		PLURALIZEPATTERNS.add(new Rule("(.*)ix$", "$1ices"));
		PLURALIZEPATTERNS.add(new Rule("(.*)ex$", "$1ices"));
		PLURALIZEPATTERNS.add(new Rule("(.*)eau$", "$1eaux"));
		PLURALIZEPATTERNS.add(new Rule("(.*)um$", "$1a"));
		PLURALIZEPATTERNS.add(new Rule("(.*)a$", "$1ae"));
		PLURALIZEPATTERNS.add(new Rule("(l|m)ouse$", "$1ice"));
		// Vowel before "y" keeps the "y" and adds "s"; the next rule handles a consonant before
		// "y".
		PLURALIZEPATTERNS.add(new Rule("((.*)([a|e|i|o|u]))y$", "$1ys"));
		PLURALIZEPATTERNS.add(new Rule("((.*)([^aeiou]))y$", "$1ies"));
		PLURALIZEPATTERNS.add(new Rule("(.*)s$", "$1es"));

		// Irregular patterns
		addIrregularWord("man", "men");
		addIrregularWord("woman", "women");

		// Overrides the "eau" rule, which would otherwise give "bureaux".
		addIrregularWord("bureau", "bureaus"); // By default bureaux is taken as
												// plural form
		addIrregularWord("child", "children");
		addIrregularWord("corpus", "corpora");
		addIrregularWord("die", "dice");
		addIrregularWord("foot", "feet");
		addIrregularWord("genus", "genera");
		addIrregularWord("goose", "geese");
		addIrregularWord("ox", "oxen");
		addIrregularWord("person", "people");
		addIrregularWord("tooth", "teeth");

		// Words where the singular and plural form are same
		EXCEPTIONAL_WORDS.add("advice");
		EXCEPTIONAL_WORDS.add("aircraft");
		EXCEPTIONAL_WORDS.add("apparatus");
		EXCEPTIONAL_WORDS.add("bison");
		EXCEPTIONAL_WORDS.add("corps");
		EXCEPTIONAL_WORDS.add("cod");
		EXCEPTIONAL_WORDS.add("connon");
		EXCEPTIONAL_WORDS.add("deer");
		EXCEPTIONAL_WORDS.add("fish");
		EXCEPTIONAL_WORDS.add("furniture");
		EXCEPTIONAL_WORDS.add("gymnastics");
		EXCEPTIONAL_WORDS.add("headquarters");
		EXCEPTIONAL_WORDS.add("information");
		EXCEPTIONAL_WORDS.add("knowledge");
		EXCEPTIONAL_WORDS.add("means");
		EXCEPTIONAL_WORDS.add("moose");
		EXCEPTIONAL_WORDS.add("money");
		EXCEPTIONAL_WORDS.add("music");
		EXCEPTIONAL_WORDS.add("offspring");
		EXCEPTIONAL_WORDS.add("public");
		EXCEPTIONAL_WORDS.add("rice");
		EXCEPTIONAL_WORDS.add("series");
		EXCEPTIONAL_WORDS.add("sheep");
		EXCEPTIONAL_WORDS.add("scenery");
		EXCEPTIONAL_WORDS.add("scissors");
		EXCEPTIONAL_WORDS.add("species");
		EXCEPTIONAL_WORDS.add("trout");
		EXCEPTIONAL_WORDS.add("swine");
		EXCEPTIONAL_WORDS.add("yoke");
	}

	/**
	 * To pluralize the given word
	 * 
	 * @param word
	 *            - Word to be changed to plural form
	 * @return - Plural form of the word
	 */
	public static String pluralize(String word) {
		try {
			// Multi-word input is split on whitespace and tagged so that only the principal noun
			// is pluralized.
			String[] wordTokens = TreeUtil.splitByWhiteSpace(TreeUtil.preProcessValueWithCase(word));
			String[] posTags = getPOSTag(wordTokens);

			/* Identify the principle token of the word */
			int principleToken = -1;

			if (wordTokens.length > 1) {
				principleToken = getPrincipleTokenIndex(posTags);
			} else {
				principleToken = 0;
			}

			String temp = convertToPluralForm(wordTokens[principleToken], posTags[principleToken], wordTokens.length);

			/*
			 * Check whether the pluralized word is in the dictionary before
			 * substituting it with the original singular form
			 */
			if (EnglishDictUtil.getEnglishDictTrie().contains(temp.toLowerCase()).equals(LookupStatus.MATCH)) {
				wordTokens[principleToken] = temp;
			}
			// Every token is followed by a space, so the result carries a trailing space.
			return convertToWord(wordTokens);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while pluralizing the word: " + e.toString());
		}
		return word;
	}

	/**
	 * To convert the tokenized word to a single string
	 * 
	 * @param tokens
	 *            - tokens of the word
	 * @return - string word
	 */
	private static String convertToWord(String[] tokens) {
		StringBuilder sb = new StringBuilder();
		for (String s : tokens) {
			sb.append(s);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * To convert the singular word to plural format
	 * 
	 * @param word
	 *            - Word in singular format
	 * @param posTag
	 *            - POS tag of the word
	 * @param tokenCount
	 *            - count of sub tokens in the word
	 * @return - word in plural form
	 */
	public static String convertToPluralForm(String word, String posTag, int tokenCount) {
		String tempWord = word;

		// Words in this list come back unchanged.
		if (EXCEPTIONAL_WORDS.contains(tempWord)) {
			return word;
		}

		/*
		 * For irregular words
		 */
		if (isIrregularWord(tempWord)) {
			// A word that is already a known irregular plural is also matched here, so the plural
			// lookup is done with that plural as the key.
			return getPluralFormOfIrregularWord(tempWord);
		}

		/*
		 * For regular words
		 */
		if (posTag.equals("NN") || posTag.equals("NNP")) {
			for (Rule rule : PLURALIZEPATTERNS) {
				String replacedWord = rule.replace(tempWord);
				// The check compares string references, so it never catches an empty result; any
				// non-null replacement is returned.
				if (replacedWord != null && replacedWord.trim() != "") {
					return replacedWord;
				}
			}
			// If no rule matches a singular noun, a plain "s" is added.
			return word + "s";
		}

		if (posTag.equals("NNS") || posTag.equals("NNPS")) {
			// already the plural word
		} else if (tokenCount > 1) {
			return word + "s";
		}

		return word;
	}

	/**
	 * To get the principle token of the word
	 * 
	 * @param posTags
	 *            - POS tags of the sub tokens
	 * @return - index of the principle token of the word
	 */
	private static int getPrincipleTokenIndex(String[] posTags) {
		int principleToken = -1;
		// Picks the last NN/NNP tag, but stops at the first noun followed directly by a
		// preposition, e.g. tags [NN, IN, NN] give index 0. A non-noun tag resets the choice to
		// the last index.
		for (int i = 0; i < posTags.length; i++) {
			if (posTags[i].equals("NN") || posTags[i].equals("NNP")) {
				principleToken = i;
			} else if (posTags[i].equals("IN") && principleToken == i - 1) {
				return principleToken;
			} else {
				principleToken = posTags.length - 1;
			}
		}
		return principleToken;
	}

	/**
	 * Check whether the word is an irregular word
	 * 
	 * @param word
	 *            - word to be checked
	 * @return - true/false
	 */
	private static boolean isIrregularWord(String word) {
		if (IRREGULARWORDS.containsKey(word) || IRREGULARWORDS.containsValue(word)) {
			return true;
		}
		return false;
	}

	/**
	 * To get the plural form of an irregular word
	 * 
	 * @param word
	 *            - word in singular form
	 * @return - word in plural form
	 */
	private static String getPluralFormOfIrregularWord(String word) {
		return IRREGULARWORDS.getVal(word);
	}

	/**
	 * To singular form of an irregular word
	 * 
	 * @param word
	 *            - word in plural form
	 * @return - word in singular form
	 */
	private static String getSingularFormOfIrregularWord(String word) {
		return IRREGULARWORDS.getKey(word);
	}

	private static String[] getPOSTag(String[] words) throws NLPException {
		POSTagger posTagger = new POSTagger();
		return posTagger.tag(ModelHandler.getPOSModel(), words);
	}

	private static void addIrregularWord(String singular, String plural) {
		IRREGULARWORDS.put(singular, plural);
	}

}
