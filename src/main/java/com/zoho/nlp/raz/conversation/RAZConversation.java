/*
 * Merges a follow-up question with the previous query details carried in the request, decides
 * whether a request is chit chat, and builds the JSON conversation response.
 * getFollowUpQueryDetails rebuilds the inherited conversation and installs it in a thread-local
 * around the merge stages, clearing it in a finally block; getCurrentConversationDetails wraps
 * PostConversationHandler the same way. Merging runs the span, action, wh-type, dimension,
 * measure, criteria and report-type stages in a fixed order, mutating the previous details, which
 * become the result. isChitChat() caches its answer in the inherited isChitChat field, and that
 * answer also picks the chat whose text forms the response.
 */
package com.zoho.nlp.raz.conversation;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.conversation.ActionStatus;
import com.zoho.nlp.conversation.NLPConversation;
import com.zoho.nlp.conversation.chitchat.Chat;
import com.zoho.nlp.conversation.chitchat.ChitChatAPI;
import com.zoho.nlp.data.bind.serialization.SerializationUtils;
import com.zoho.nlp.engine.NLPEngine;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.conversation.chitchat.Abbreviation;
import com.zoho.nlp.raz.conversation.chitchat.UserDetails;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;
import com.zoho.nlp.raz.conversation.data.RAZConversationHistory;
import com.zoho.nlp.raz.conversation.entityhandler.CriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.DimensionHandler;
import com.zoho.nlp.raz.conversation.entityhandler.MeasureHandler;
import com.zoho.nlp.raz.conversation.entityhandler.WhTypeHandler;
import com.zoho.nlp.raz.conversation.model.ConvTypeFinder;
import com.zoho.nlp.raz.conversation.serializer.ConvSerializer;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAZConversation extends NLPConversation {

	/**
	 * Set only when getCurrentConversationDetails succeeds; a failed call leaves the earlier value
	 * in place.
	 */
	private JSONArray currentConversationDetails;
	private static final Logger LOGGER = Logger.getLogger(RAZConversation.class.getName());

	public RAZConversation(String nlpStr) {
		super(nlpStr);
	}

	public RAZConversation(NLPEngine nlpEngine, String nlpStr) {
		super(nlpEngine, nlpStr);
	}

	@Override
	public JSONObject getConversationResponse(JSONArray defaultReports) {

		JSONObject convResponse = new JSONObject();
		JSONArray interpretedQueries = new JSONArray();
		// No engine gives null queries; a present engine must be a RAZEngine for the cast to hold.
		NLPQuery[] queries = nlpEngine != null ? ((RAZEngine) nlpEngine).getQueries() : null;

		// Always computed first, so PostConversationHandler runs even when chit chat later
		// replaces this array with the details sent in the request.
		JSONArray prevConvDetails = getCurrentConversationDetails(queries);
		if (isChitChat()) {
			interpretedQueries.put(getInterpretedQuery());
			prevConvDetails = getPreviousConvDetails();
		} else if (defaultReports.length() > 0) {
			// Each default report must be a JSONObject with an "interpretedQuery" key, otherwise
			// get throws.
			defaultReports.forEach(report -> interpretedQueries.put(((JSONObject) report).get("interpretedQuery")));
		}

		// For a key not yet present, org.json's accumulate wraps a JSONArray value in a further
		// array, so "interpretedQuery" holds a one-element array containing the collected queries.
		convResponse.accumulate("interpretedQuery", interpretedQueries);
		convResponse.put("qd", prevConvDetails);
		convResponse.put("isChitChat", isChitChat);
		return convResponse;
	}

	/**
	 * Returns true if the current query is a chit chat or no query could be
	 * built from it; the result is cached
	 */
	@Override
	public boolean isChitChat() {
		// Only a computed answer is cached; the early false returns leave the field null, so the
		// check runs again on the next call.
		if (isChitChat == null) {
			try {
				if (hasKey(nlpStr, "initConv")) {
					chat = ChitChatAPI.getChat("HELLO_USER");
					// The assignment inside the && runs only when a greeting chat exists, so a
					// missing chat returns false without caching anything.
					return chat != null && (isChitChat = true);
				} else if (nlpEngine == null) {
					return false;
				}
				RAZEngine razEngine = (RAZEngine) nlpEngine;
				// Relies on the inherited conversation having been set, as getFollowUpQueryDetails
				// does; only NLPException is caught here.
				String[] tokens = conversation.getCurrentQueryDetails().getSentence()
						.getTokensAfterTokenization();

				ConvTypeFinder docCategorizer = new ConvTypeFinder(tokens);

				ActionStatus cas = conversation.getActionStatus();
				Boolean isZeroEntitiesPresent = (cas != null && cas == ActionStatus.ALL_REMOVED);

				isChitChat = docCategorizer.isChitChat();
				// A query that is not chit chat still gets the TO_EXPLAIN chat, which is the one
				// shown if no query can be built.
				chat = isChitChat ? docCategorizer.getChat() : ChitChatAPI.getChat("TO_EXPLAIN");

				// An ALL_REMOVED action status overrides whichever chat was chosen above.
				chat = isZeroEntitiesPresent ? ChitChatAPI.getChat("ALL_REMOVED") : chat;

				// An engine that built zero queries also counts as chit chat, so the response
				// falls back to the chat text.
				isChitChat |= razEngine.getQueries().length == 0;
			} catch (NLPException ex) {
				LOGGER.log(Level.SEVERE, "Unable to find the Chit chat", ex);
				return false;
			}
		}

		return isChitChat;
	}

	@Override
	public boolean isConversationQuery() {
		// True only when the request is a JSON object with a "qd" key.
		return hasKey(nlpStr, "qd");
	}

	private boolean hasKey(String nlpStr, String key) {
		boolean isConvQuery = false;
		// Plain-text requests are not JSON and give false; a JSON request is parsed again on every
		// call.
		if (RAZEngine.isJSONObject(nlpStr)) {
			JSONObject obj = new JSONObject(nlpStr);
			isConvQuery = obj.has(key);
		}
		return isConvQuery;
	}

	private JSONArray getPreviousConvDetails() {
		JSONArray prevConvDetails = new JSONArray();
		// A NEW_QUESTION chat discards the previous details, so the response carries an empty
		// array and the next turn starts afresh.
		boolean isNewQuery = chat != null && chat.getChatType() != null && chat.getChatType().equals("NEW_QUESTION");
		if (!isNewQuery && hasKey(nlpStr, "qd")) {
			JSONObject obj = new JSONObject(nlpStr);
			prevConvDetails = obj.getJSONArray("qd");
		}
		return prevConvDetails;
	}

	private String getInterpretedQuery() {
		// Wraps the chat response in an inline-styled HTML paragraph for display.
		return "<p style=\"line-height: 20px;margin: 0;\">" + getResponse(chat) + "</p>";
	}

	private String getResponse(Chat chat) {
		String response = chat.getResponse();
		switch (chat.getChatType()) {
		case "ABBREVIATION":
			// Abbreviation chats bypass placeholder substitution and return the expanded form of
			// the chat tokens.
			return Abbreviation.getFullForm(chat.getChatTokens());
		default:
			// Replace ${KEY} placeholders with the matching user details
			Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
			Matcher m = pattern.matcher(response);
			String res = response;
			int shift = 0;
			// The reluctant pattern matches each placeholder on its own; the matcher keeps
			// scanning the original response, so its offsets are shifted by the change in
			// length of res.
			while (m.find()) {
				// Example: response "A ${X} B ${Y}" with X replaced by "ab"; the first match spans
				// 2 to 6, res becomes "A ab B ${Y}" and shift becomes -2, so the second match at 9
				// to 13 maps to 7 to 11 in res.
				int start = m.start() + shift;
				int end = m.end() + shift;
				// Skips the two characters "${" and the closing "}" to leave the bare key.
				String s = res.substring(start + 2, end - 1);
				String prefix = res.substring(0, start);
				String suffix = res.substring(end);
				res = prefix + getUserDetails(s) + suffix;
				shift = res.length() - response.length();
			}
			return res;
		}
	}

	private String getUserDetails(String key) {
		try {
			// An unknown key makes valueOf throw, which the catch turns into an empty string, so
			// unknown placeholders vanish from the response.
			UserDetails usrDetails = UserDetails.valueOf(key);
			return (usrDetails != null) ? usrDetails.getValue() : "";
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Adds the previous QueryDetails to the given queryDetails when user asks
	 * follow up questions
	 * 
	 * @param queryDetails Current QueryDetails
	 * @param dbID         To get the conversation details of current user
	 * @return Returns the merged queryDetails of previous and current
	 *         queryDetails<br>
	 *         else returns the same queryDetails passed through parameter, while
	 *         exception occurs
	 */
	@Override
	public QueryDetails getFollowUpQueryDetails(QueryDetails queryDetails, Long dbID) {
		// The cast requires the engine to have produced RAZQueryDetails.
		RAZQueryDetails currentQueryDetails = (RAZQueryDetails) queryDetails;

		// Rebuilt on every call; isChitChat later reads its current query details and action
		// status.
		conversation = new RAZConversationHistory(currentQueryDetails, dbID, nlpStr);

		// Reference to return
		QueryDetails result = currentQueryDetails;

		try {
			// A request that is not JSON throws here, is logged below, and the unmerged current
			// details are returned.
			JSONObject obj = new JSONObject(nlpStr);
			// True when there is no "qd" key or its text is exactly "{}".
			Boolean isEmpty = (!obj.has("qd")) || obj.get("qd").toString().equals("{}");

			// Initialize thread-local for user conversation
			ConversationThreadLocal.init(conversation);

			// <---Stage01 - Get previous query Details-->
			RAZQueryDetails previousQD = getPrevQueryDetails(nlpStr);

			// <---Stage02 - Merge or don't merge the Query details-->
			if (!((isEmpty || isNewQuery(currentQueryDetails))
					&& !isRelatedQuery(currentQueryDetails)) && previousQD != null) {
				// Reached when previous details exist and either the query shares an entity with
				// the conversation, or the request carries qd and the query is not new;
				// isRelatedQuery is evaluated only when the query is new or qd is empty.
				result = mergeQD(previousQD, currentQueryDetails);
				// After merging, the sentence fields are rebuilt from the merged tokens and the
				// chunk spans are cleared.
				setTokensDetails(result);
			}
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Exception occured in Conversation Engine ", e);
		} finally {
			// Clearing in finally keeps a failed merge from leaving the conversation on the thread
			// for the next request.
			ConversationThreadLocal.cleanAll();
		}

		return result;
	}

	@Override
	public JSONArray getCurrentConversationDetails(NLPQuery[] queries) {
		try {
			ConversationThreadLocal.init(conversation);
			this.currentConversationDetails = PostConversationHandler
					.getCurrentConversationDetails((RAZQuery[]) queries);
			return this.currentConversationDetails;
		} catch (Throwable e) {
			LOGGER.log(Level.INFO, "Failed To Load Previous Conversation Details", e);
		} finally {
			ConversationThreadLocal.cleanAll();
		}
		// Any failure yields an empty array and leaves the cached field untouched.
		return new JSONArray();
	}

	private static RAZQueryDetails mergeQD(RAZQueryDetails prevQueryDetails, RAZQueryDetails currentQueryDetails) {
		// Runs first so function and window-function spans become entities of the current details
		// before the handlers compare entities.
		processUnusedSpans(prevQueryDetails,currentQueryDetails);
		ConvActionFinder.findActions(prevQueryDetails,currentQueryDetails);
		new WhTypeHandler().processWhType(prevQueryDetails,currentQueryDetails);
		new DimensionHandler().processDimension(prevQueryDetails,currentQueryDetails);
		new MeasureHandler().processMeasure(prevQueryDetails,currentQueryDetails);
		CriteriaHandler.processCriteria(prevQueryDetails,currentQueryDetails);
		processReportTypes(prevQueryDetails,currentQueryDetails);
		// The previous details, mutated by every stage, are the merged result.
		return prevQueryDetails;
	}

	private static void processReportTypes(RAZQueryDetails prevQueryDetails,
			RAZQueryDetails currentQueryDetails) {
		if (currentQueryDetails != null) {
			Sentence currentSentence = currentQueryDetails.getSentence();
			currentSentence.setStandardizedTokens(currentSentence.getTokensAfterTokenization());
			String[] tokens = currentQueryDetails.getReportTypeTokens();
			// The previous report type is replaced only when the current query has report-type
			// tokens; otherwise it carries over.
			if (tokens != null) {
				// For report types
				prevQueryDetails.setReportType(tokens);
			}
		}
	}

	private static void setTokensDetails(QueryDetails qd) {
		String query = new String();
		if (qd.getSentence().getTokensAfterTokenization() != null) {
			// Example: tokens ["sales","by","region"] give "sales by region"; null tokens leave
			// the query empty.
			query = String.join(" ", qd.getSentence().getTokensAfterTokenization());
		}
		// An empty chunk-span array replaces any chunks computed before the merge.
		qd.setChunkSpan(new Span[0]);
		Sentence sentence = qd.getSentence();
		sentence.setStandardizedTokens(qd.getSentence().getTokensAfterTokenization());
		sentence.setStemmedTokens(qd.getSentence().getTokensAfterTokenization());
		sentence.setQueryFromStemmedTokens(query);
		sentence.setStandardizedQuery(query);
		sentence.setUserQuery(query);
		sentence.setStandardizedQuery(query);
	}

	private static boolean isNewQuery(RAZQueryDetails currentQueryDetails) throws IOException, NLPException {

		String[] orgTokens = (currentQueryDetails != null)
				? currentQueryDetails.getSentence().getTokensAfterTokenization()
				: new String[0];
		Span[] spans = (currentQueryDetails != null) ? currentQueryDetails.getNERTags() : new Span[0];

		// Null details give no tokens and an empty query, which alone makes the query new.
		String query = (orgTokens.length > 0) ? String.join(" ", orgTokens) : "";
		boolean isNonFollowup;
		ConvTypeFinder documentCategorizer = new ConvTypeFinder(orgTokens, spans);
		// Both the non-follow-up and chit-chat classifications start a new query; their
		// IOException or NLPException reaches the catch in getFollowUpQueryDetails.
		isNonFollowup = documentCategorizer.isNonFollowUp() || documentCategorizer.isChitChat();
		return (query.equals("")) || isNonFollowup;
	}

	/**
	 * Returns true if any entity of the current query matches an entity of the
	 * user's conversation
	 */
	private static boolean isRelatedQuery(RAZQueryDetails currentQueryDetails) {
		// Needs the thread-local set up by ConversationThreadLocal.init; the loop stops at the
		// first entity whose tokens match the conversation.
		RAZConversationHistory userConversation = (RAZConversationHistory) ConversationThreadLocal
				.getUserConversation();
		QDEntityInfo[] matchedEntities = null;
		boolean isRelatedEntityFound = false;
		for (QDEntityInfo entityInfo : currentQueryDetails.getQDEntityInfo()) {
			matchedEntities = userConversation.getMatchingEntityInfo(entityInfo.getTokens());
			isRelatedEntityFound = matchedEntities != null && matchedEntities.length > 0;
			if (isRelatedEntityFound) {
				break;
			}
		}
		return isRelatedEntityFound;
	}

	private static RAZQueryDetails getPrevQueryDetails(String request) {
		try {
			JSONObject obj = new JSONObject(request);
			if (!obj.has("qd")) {
				return null;
			}
			((RAZConversationHistory) ConversationThreadLocal.getUserConversation()).clearPrevResultMetaMap();
			// Expects "qd" to be an array holding the serialized query details at index 0 and the
			// previous result metadata array at index 1.
			JSONObject qdJSON = ((JSONArray) obj.get("qd")).getJSONObject(0);

			// Get Query details
			RAZQueryDetails prevQD = toQueryDetails(qdJSON.toString());

			// Load previous Meta Details
			JSONArray prevMeta = ((JSONArray) obj.get("qd")).getJSONArray(1);
			((RAZConversationHistory) ConversationThreadLocal.getUserConversation())
					.updatePrevResultMeta(prevMeta, prevQD);
			return prevQD;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while building Previous QueryDetails", e);
		}
		// Any failure returns null, which prevents merging in getFollowUpQueryDetails.
		return null;
	}

	private static RAZQueryDetails toQueryDetails(String queryDetailsStr) {
		RAZQueryDetails qd;
		qd = (RAZQueryDetails) SerializationUtils.toPOJO(queryDetailsStr, RAZQueryDetails.class,
				ConvSerializer.getMapper());
		// A null deserialization result becomes an empty RAZQueryDetails, so callers never receive
		// null here.
		return (qd != null) ? qd : new RAZQueryDetails();
	}

	/**
	 * 
	 * Processes the unused spans of the current queryDetails according to their
	 * type: sort tokens are set on the previous entities, function spans are
	 * added to the current queryDetails as new entities
	 *
	 * @param pqd Previous queryDetails
	 * @param cqd Current queryDetails
	 */
	private static void processUnusedSpans(RAZQueryDetails pqd, RAZQueryDetails cqd) {
		Span[] unusedSpans = ConvUtil.getUnusedSpans(cqd);
		String[] allTokens = cqd.getSentence().getTokensAfterTokenization();
		for (Span span : unusedSpans) {
			// Copies tokens from span start inclusive to end exclusive.
			String[] tokens = Arrays.copyOfRange(allTokens, span.getStart(), span.getEnd());
			String[][] tokensArr = { tokens };
			Span[] spans = { span };
			String type = span.getType();
			// One more than the number of items cqd.stream() yields; with three items the new
			// entity gets ID 4.
			int vacantID = (int) cqd.stream().count() + 1;

			QDMeasure[] prevMeasures = pqd.getMeasures();
			QDDimension[] prevDimensions = pqd.getDimensions();

			if (type != null) {
				switch (type) {
				case "sort":
					// Sort tokens go to every previous measure, or to every previous dimension
					// when there are no measures.
					if (prevMeasures.length > 0) {
						Arrays.stream(prevMeasures).forEach(measure -> measure.setSortTokens(tokensArr));
					} else {
						Arrays.stream(prevDimensions).forEach(dimension -> dimension.setSortTokens(tokensArr));
					}
					break;
				case "datefunction":
					Consumer<QDEntityInfo> c = entity -> {
						((QDDimension) entity).setFunctionTokens(tokens, type, span);
						entity.setEntityType(RAZQDEntityType.DIMENSION);
					};
					// No previous entities are passed, so the new date dimension gets a null span
					// and null tokens.
					addEntityToQD(cqd, null, new QDDimension(vacantID), c, span.getEnd());
					break;
				case "windowfunction":
					// Window functions are dropped when the previous details hold no measures.
					if (prevMeasures.length > 0) {
						final Consumer<QDEntityInfo> c2 = entity -> {
							((QDMeasure) entity).setWindowFunctionTokens(tokensArr, spans);
							entity.setEntityType(RAZQDEntityType.MEASURE);
						};
						addEntityToQD(cqd, prevMeasures, new QDMeasure(vacantID), c2, span.getEnd());
					}
					break;
				case "function":
					// A plain function becomes a measure when previous measures exist, otherwise a
					// dimension.
					if (prevMeasures.length > 0) {
						final Consumer<QDEntityInfo> c2 = entity -> {
							((QDMeasure) entity).setFunctionTokens(tokensArr, spans);
							entity.setEntityType(RAZQDEntityType.MEASURE);
						};
						addEntityToQD(cqd, prevMeasures, new QDMeasure(vacantID), c2, span.getEnd());
					} else {
						final Consumer<QDEntityInfo> c2 = entity -> {
							((QDDimension) entity).setFunctionTokens(tokens, type, span);
							entity.setEntityType(RAZQDEntityType.DIMENSION);
						};
						addEntityToQD(cqd, prevDimensions, new QDDimension(vacantID), c2, span.getEnd());
					}
					break;
				default:
					break;
				}

			}

		}
	}

	/**
	 * 
	 * Add the given entity to queryDetails
	 *
	 * @param qd          corresponding queryDetails
	 * @param prevEntites previous queryDetail's entities
	 * @param entity      QDEntityInfo to be added
	 * @param c           consumer to process the entity before adding to
	 *                    queryDetails
	 * @param indexToAdd  index at which the entity's span is added
	 */
	private static RAZQueryDetails addEntityToQD(RAZQueryDetails qd, QDEntityInfo[] prevEntites, QDEntityInfo entity,
			Consumer<QDEntityInfo> c, int indexToAdd) {

		// The new entity borrows the span and tokens of the last previous entity; with no previous
		// entities both stay null.
		int totalPrevEntites = (prevEntites != null) ? prevEntites.length : 0;

		Span span = null;
		String[] tokens = null;
		if (totalPrevEntites > 0) {
			span = prevEntites[totalPrevEntites - 1].getSpan();
			tokens = prevEntites[totalPrevEntites - 1].getTokens();
		}

		// The consumer sets type and function tokens before the span is added, so addSpan sees a
		// prepared entity.
		c.accept(entity);

		// The span is added at indexToAdd, the end of the unused span, and handed back through
		// entity::setSpan.
		new QDEntityAdder(qd, indexToAdd).addSpan(span, tokens, entity::setSpan);
		entity.setTokens(tokens);
		qd.addEntityInfo(entity);
		return qd;
	}

}
