/*
 * Reduces each token to its English stem with OpenNLP's Snowball stemmer, built anew for every
 * call.
 */
package com.zoho.nlp.stemmer;

public class SnowballStemmer implements Stemmer
{

	@Override
	public String stem(String token) 
	{
		opennlp.tools.stemmer.snowball.SnowballStemmer stemmer = new opennlp.tools.stemmer.snowball.SnowballStemmer(
				opennlp.tools.stemmer.snowball.SnowballStemmer.ALGORITHM.ENGLISH);
			return (String) stemmer.stem(token);
	}

}
