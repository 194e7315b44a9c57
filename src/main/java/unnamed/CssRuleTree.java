package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Optimized tree to index css-rules
 */
final public class CssRuleTree {

	
	// index on element tags
	private Hashtable elementRules; 
	
	// index on pseudo element rules
	private Hashtable pseudoRules;
	
	// index of attribute names in this tree
	private Vector keyNames;
	
	// index of selector kinds in this tree
	private StringBuffer keyKinds;
	
	// collection of indexed sub-trees or hashtables of sub-trees
	private Vector children;
	
	// tree for child rules
	private CssRuleTree childRule;
	
	// tree for descendant rules
	private CssRuleTree descendantRule;
	
	// potential rules within this tree
	private Vector rules;

	// statistics
	private long parseMillis;
	private int length;
	private StringBuffer sourceNames;

	/**
	 * Adds the css-statements as fetched from the given url to this tree.
	 * Parsing can be appended to an existing tree, updating the index in
	 * this tree-structure.
	 */
	public final CssRuleTree parse( String url, String css, int styleNumber ) {
		long start = System.currentTimeMillis();
		StringUtil tokenizer = new StringUtil( url, css );
		int rulenumber = 0;
		while ( tokenizer.token != -1) {
			//this really can't be anything else but an @-construct
			if (tokenizer.token == -3) {
				if ( "media".equals( tokenizer.value ) ) {
					// support only all, screen or handheld
					boolean ok = false;
					tokenizer.nextToken( false );
					do {
						if (tokenizer.token != ',' ) {
							String value = tokenizer.value;
							if (value != null && value.trim().length() != 0) {
								value = value.toLowerCase();
								ok |= (value.indexOf( "all" ) != -1)
									|| (value.indexOf( "screen" ) != -1)
									|| (value.indexOf( "handheld") != -1);
							}
							else {
								// A media list entry with no text counts as accepted.
								ok = true;
							}
						}
						tokenizer.nextToken( false );
					} while ( tokenizer.token != '{' && tokenizer.token != -1);
					// Steps past the opening brace. An accepted media block is not skipped, so its
					// rules are parsed as if they stood at top level.
					tokenizer.nextToken( false );
					if (!ok) {
						// skip the whole media block
						int brackets = 1;
						// Counts braces so nested blocks are skipped whole. The outer brace is
						// already consumed, so the count starts at 1.
						do {
							switch (tokenizer.token) {
							// Input that ends inside a skipped block stops parsing here, so the
							// statistics below are not updated.
							case -1: return this;
							case '{': brackets++; break;
							case '}': brackets--; break;
							default:
							}
							tokenizer.nextToken( false );
						} while ( brackets > 0 );
					}
				}
				else if ( "import".equals( tokenizer.value ) ){
					tokenizer.nextToken( false );
					tokenizer.nextToken( false );
					StringBuffer buf = new StringBuffer();
					while ( tokenizer.token != ';' && tokenizer.token != -1) {
						buf.append( tokenizer.value );
						tokenizer.nextToken( false );
					}
					// the imported url is not loaded
					tokenizer.nextToken( false );	
					// An import still uses up a rule number, so later rules keep the same order
					// whether or not it is loaded.
					++rulenumber;
				}
				else {
					new StringBuffer().append( "unsupported @" ).append( tokenizer.value );
					tokenizer.nextToken( false );
				}				
			}
			else if (tokenizer.token == '}') {
				// dangling }
				tokenizer.nextToken( false );
			}
			// or anything which follows the g
			else if (!(tokenizer.token == -19 || tokenizer.token == -20)) {
				Vector alternatives = new Vector();
				alternatives.addElement( parseSelector( tokenizer ) );
				while (tokenizer.token == ',') {
					tokenizer.nextToken( false );
					alternatives.addElement( parseSelector( tokenizer ) );
				}
				
				CssStyle cssStyle = new CssStyle();
				if (tokenizer.token == '{') {
					tokenizer.nextToken( false );
					cssStyle.parseTokens( tokenizer );
				}
				for (int k = 0; k < alternatives.size(); k++) {
					CssStyle cssRule = (CssStyle) alternatives.elementAt( k );
					if (cssRule == null) {
						continue;
					}
					// Orders rank by style sheet first, then by rule position: style 2, rule 5
					// gives 2005. This holds only while a sheet has fewer than 1000 rules.
					cssRule.order = (styleNumber * 1000) + rulenumber;
					// One selector list shares a single parsed declaration block, so each
					// alternative rule copies it into its own style, with its !important.
					cssRule.overrideWith(cssStyle);
					cssRule.priority += cssStyle.priority;
				}
				// Steps past the closing brace, or past the token that ended an incomplete rule.
				tokenizer.nextToken( false );
				++rulenumber;
			}
			else {
				// skip html comment markers
				tokenizer.nextToken( false );
			}
		}
		parseMillis += (System.currentTimeMillis() - start);
		length += css.length();
		if (sourceNames == null) sourceNames = new StringBuffer();
		sourceNames.append(url).append(',');
		return this;
	}
		
	/**
	 * Parses the following tokens that describe a selector.
	 * This is can be any combination of  &gt, &gt &gt ,h1.classname#id 
	 */
	private CssStyle parseSelector( StringUtil tokenizer ) { 
		// Selector weight, built per part: an id adds 10000, a class, attribute or pseudo-class
		// adds 100, and an element or pseudo-element adds 1. For example, div#a.b gives 10101.
		boolean invalid = false;
		int weight = 0;
		CssRuleTree current = this;
		// first create the tree for this cssstyle
		noStatements:
		for (;;) {
			switch (tokenizer.token) {
			case -14:	// descendant
				tokenizer.nextToken( false );
				// Whitespace before a brace, a comma or the end of input ends the selector and is
				// not a combinator.
				if (tokenizer.token == '{'
				|| tokenizer.token == ','
				|| tokenizer.token == -1) { // sometimes stylesheets end with a space
					break noStatements;
				}
				if (tokenizer.token == '>') {
					if (current.childRule == null) { current.childRule = new CssRuleTree(); }
					current = current.childRule;
					tokenizer.nextToken( false );
				} else {
					// descendant selector
					if (current.descendantRule == null) { current.descendantRule = new CssRuleTree(); }
					current = current.descendantRule;
				}
				continue;
			case '>':
				if (current.childRule == null) { current.childRule = new CssRuleTree(); }
				current = current.childRule;
				tokenizer.nextToken( false );
				continue;
			case '*':
				// The universal selector adds no weight and stays at the same tree node.
				tokenizer.nextToken( true );
				// no weight and no step to deeper tree and continue
				continue;
			case -2: // element name
				if (current.elementRules == null) current.elementRules = new Hashtable();
				current = getOrCreate( current.elementRules, tokenizer.value.toLowerCase() );
				++weight;

				tokenizer.nextToken( true );
				continue;
			case '.':
				tokenizer.nextToken( false );
				// When a dot is not followed by a name, the selector is marked invalid, but the
				// lookup still runs with whatever value is current.
				invalid = tokenizer.token != -2;
				current = current.getChild( (char) 9, "class", tokenizer.value );
				weight += 100;
				tokenizer.nextToken( true );
				continue;
			case -6: // id
				current = current.getChild( (char) 8, "id", tokenizer.value );
				weight += 10000;
				tokenizer.nextToken( true );
				continue; 
			case '[':
				tokenizer.nextToken( false );
				String attName = tokenizer.value.toLowerCase();
				tokenizer.nextToken( false );
				char kind = 0;
				String value = null;
				if ( tokenizer.token == ']') {
					// A bare [name] selector tests only that the attribute is present. It adds no
					// weight and uses a plain subtree, not a value table.
					kind = 7;
				} else {
					switch ( tokenizer.token ) {
					case '=':
						kind = 8;
						break;
					case -17:
						kind = 9;
						break;
					case -18:
						kind = 10;
						break;
					default:
						invalid = true;
						break noStatements;
					}
					tokenizer.nextToken( false );
					if ( tokenizer.token != -4) { // attribute value must be a string
						invalid = true;
						break noStatements;
					}
					value = tokenizer.value;
					tokenizer.nextToken( false );
					weight += 100;
				}
				// Keys for class (9) and id (8) depend on the kind passed in here, so a class
				// written as an attribute test shares the same index.
				current = current.getChild( kind, attName, value );
				tokenizer.nextToken( true );
				continue;
			case ':':
				tokenizer.nextToken( false );
				invalid = tokenizer.token != -2;
				if (current.pseudoRules == null) current.pseudoRules = new Hashtable();
				current = getOrCreate( current.pseudoRules, tokenizer.value );
				if ("first-line".equals( tokenizer.value )
				|| "first-letter".equals( tokenizer.value )
				|| "before".equals( tokenizer.value )
				|| "after".equals( tokenizer.value )
				) {
					weight += 1;
				} else {
					weight += 100;
				}
				tokenizer.nextToken( true );
				continue;
			default:
				break noStatements;
			}
		}

		// A rule is stored only when the selector ends cleanly at a comma or a brace. Otherwise
		// the tokens up to the next comma, brace or end of input are skipped, and null is returned
		// so the caller leaves this alternative out.
		if (!invalid && (tokenizer.token == ',' || tokenizer.token == '{')) {
			// add css rule:
			CssStyle cssrule = new CssStyle();
			cssrule.priority = weight;
			if (current.rules == null) { current.rules = new Vector(); }
			current.rules.addElement( cssrule );
			return cssrule;
		}
		// invalid token, find end of CSSrule
		while ( tokenizer.token != ',' && tokenizer.token != -1 && tokenizer.token != '{') {
			tokenizer.nextToken( false );
		}
		return null;
	}

	/**
	 * Retrieves or creates the (possible type-partial) CssStyle as indicated by the given kind/ value
	 * within the context of this tree
	 */
	private CssRuleTree getChild( char kind, String name, String value ) {
		boolean notEmpty = ( value != null && value.length() > 0 );
		// An attribute test on id or class with a non-empty value is folded into the id or class
		// kind, so [id="x"] and #x lead to one node.
		if ( kind == 1 || ( "id".equals(name) && notEmpty ) ) {
			kind = 8;
		} else if ( kind == 2 || ("class".equals(name) && notEmpty) ) {
			kind = 9;
		}
		int index = -1;
		if ( keyKinds == null ) {
			keyKinds = new StringBuffer();
			keyNames = new Vector();
			children = new Vector();
		} else {
			// This scan does not stop early; if the same kind and name were ever stored twice, the
			// last match would win.
			for (int i = 0; i < keyKinds.length(); i++) {
				if (keyKinds.charAt( i ) == kind && keyNames.elementAt( i ).equals( name ) ) {
					index = i;
				}
			}
		}
		// Kind 7 slots hold a subtree directly, while every other kind holds a table from value to
		// subtree. Readers must cast by kind.
		if ( kind == 7 ) {
			if ( index == -1 ) { // create and store:
				index = keyKinds.length();
				keyKinds.append( kind );
				keyNames.addElement( name );
				children.addElement( new CssRuleTree() );
			}
			return (CssRuleTree) children.elementAt( index );
		}
		Hashtable hashtable;
		if ( index == -1 ) {
			index = keyKinds.length();
			keyKinds.append( kind );
			keyNames.addElement( name );
			hashtable = new Hashtable();
			children.addElement( hashtable );
		} else {
			hashtable = (Hashtable) children.elementAt( index );
		}
		return getOrCreate(hashtable,value);
	}
	private static CssRuleTree getOrCreate(Hashtable hashtable, String value) {
		CssRuleTree ret = (CssRuleTree) hashtable.get( value );
		if (ret == null) {
			ret = new CssRuleTree();
			hashtable.put( value, ret );
		}
		return ret;
	}
	
	private static void applyIndirect( String name, String pseudoName, Hashtable atts, Hashtable hashtable, String key, Vector staticResult, Vector dynamicChildResult, Vector dynamicDescendantResult ) {
		if (key == null || hashtable == null) {
			return;
		}
		CssRuleTree rule = (CssRuleTree) hashtable.get( key );
		if (rule != null) { 
			rule.collectMatches( name, pseudoName, atts, staticResult, dynamicChildResult, dynamicDescendantResult );
		}
	}
	
	/**
	 * Retrieves all CssStyles/ CssRuleTrees for a HtmlElement with the given name and attributes
	 * @param name the html elements name
	 * @param pseudoName the name of an additional pseudo element
	 * @param atts all attributes of the element
	 * @param staticResult a vector of CssStyles that match, enlarged with all matching CssStyles within the remainder of this CssRuleTree
	 * @param dynamicChildResult a vector of CssRuleTrees that may match in the future
	 * @param dynamicDescendantResult a vector of CssRuleTrees that may match in the future
	 */
	public final void collectMatches( String name, String pseudoName, Hashtable atts, Vector staticResult, Vector dynamicChildResult, Vector dynamicDescendantResult ) {
		if (rules != null && staticResult != null) {
			for (int i = 0, s = rules.size(); i < s; i++) {
				CssStyle cssStyle = (CssStyle) rules.elementAt( i );
				// insert cssStyle now into the correct index based on order and priority:
				int index = staticResult.size();
				// Insertion sort from the end keeps the result ordered by specificity. A style
				// already present is spotted where the scan reaches it, before the specificity
				// test stops the scan.
				while (index > 0) {
					CssStyle existing = (CssStyle) staticResult.elementAt( index - 1 );
					if (existing == cssStyle) {
						index = -1; // already present, do not insert
						break;
					}
					if (existing.compareSpecificity( cssStyle ) <= 0) {
						break;
					}
					index--;
				}
				if (index != -1) {
					staticResult.insertElementAt( cssStyle, index );
				}
			}
		}
		if (keyKinds != null) {
			for (int i = 0; i < keyKinds.length(); i++) {
				char keyType = keyKinds.charAt( i );
				String keyName = (String) keyNames.elementAt( i );
				String value = null;
				if (atts != null) {
					value = (String) atts.get( keyName );
				}
				// Every key kind, including bare presence, needs a non-empty attribute value, so
				// an empty attribute matches nothing.
				if (value == null || value.length() == 0) {
					continue; // this attribute is not applicable, so continue:
				}

				switch (keyType) {
				case 7: // descend further on the attribute presence:
					CssRuleTree child = (CssRuleTree) children.elementAt( i );
					child.collectMatches( name, pseudoName, atts, staticResult, dynamicChildResult, dynamicDescendantResult );
					break;
				case 8: { // get the selector with id=element id:
					Hashtable hashtable = (Hashtable) children.elementAt( i );
					applyIndirect(name, pseudoName, atts, hashtable, value, staticResult, dynamicChildResult, dynamicDescendantResult);
					break;
				}
				case 9: { // handle a class selector:
					Hashtable hashtable = (Hashtable) children.elementAt( i );
					// special case: element class attribute is split by spaces and each of these parts is relevant:
					String[] classes =  splitSpaces( value );
					for (int k = 0; k < classes.length; k++) {
						applyIndirect(name, pseudoName, atts, hashtable, classes[k], staticResult, dynamicChildResult, dynamicDescendantResult);
					}
					break;
				} // end of case 9 
				case 10: { // dash-match: equal or starting with key followed by '-'
					Hashtable hashtable = (Hashtable) children.elementAt( i );
					for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						// Dash-match: the key "en" matches "en" and "en-US" but not "english".
						if (value.equals( key ) || value.startsWith( key + '-')) {
							 ((CssRuleTree) hashtable.get(key)).collectMatches(name, pseudoName, atts, staticResult, dynamicChildResult, dynamicDescendantResult);
						}
					}
				}

				// The dash-match case has no break and falls into this empty default, which has no
				// effect.
				default : // unknown, not useful, ignore
				}
			}
		}
		if (elementRules != null) {
			applyIndirect(name, pseudoName, atts, elementRules, name, staticResult, dynamicChildResult, dynamicDescendantResult);
		}
		if (childRule != null && dynamicChildResult != null) {
			// put on dynamic result, we don't know on which element node the rule must be applied 
			dynamicChildResult.addElement( this.childRule );
		}
		if (pseudoRules != null && pseudoName != null && pseudoName.length() > 0) {
			// a pseudo element is available, check its value:
			applyIndirect(name, pseudoName, atts, pseudoRules, pseudoName, staticResult, dynamicChildResult, dynamicDescendantResult);
		}
		if (descendantRule != null && dynamicDescendantResult != null) {
			// put on dynamic result, we don't know on which element node the rule must be applied
			dynamicDescendantResult.addElement( this.descendantRule);
		}
	}
	

	private static String[] splitSpaces(String text) {
		int count = 0;
		int max = text.length();
		int start = text.indexOf( ' ', 0 );
		// Counts the spaces; each space adds one part. Nearby spaces give empty parts: "a  b"
		// gives "a", "", "b".
		while (start != -1 && start < max) {
			count++;
			if (start >= 0) {
				start++;
			}
			start = text.indexOf( ' ', start );
		}
		String[] parts = new String[ count+1 ];
		start = 0;
		for (int i=0; i<count; i++) {
			int end = text.indexOf( ' ', start );
			parts[i] = text.substring( start, end );
			start = end+1;
		}
		parts[count] = text.substring(start);
		return parts;
	}

	
	
	public static String resolveUrl( String baseUrl, String relativeUrl ) {
		if (baseUrl == null || baseUrl.length() == 0) {
			return relativeUrl;
		}

		int doublePointIndex = relativeUrl.indexOf( ':');
		// A colon at positions 2 to 6 is taken as a scheme such as "http:", and the URL is
		// returned as it is. A one-letter prefix like "c:" is not treated as a scheme.
		if ( doublePointIndex > 1 && doublePointIndex < 7) {
			return relativeUrl;
		}
		if ( relativeUrl.startsWith( "//") ) { // absolute path with other domain...
			int slashesIndex = baseUrl.indexOf("//");
			String protocol = slashesIndex == -1 ? baseUrl : baseUrl.substring( 0, slashesIndex );
			return protocol + relativeUrl;
		}
		int hashIndex = baseUrl.indexOf('#');
		int queryIndex = baseUrl.indexOf('?');
		if (hashIndex != -1 || queryIndex != -1) {
			if (hashIndex == -1 || queryIndex == -1) {
				if ( hashIndex != -1) {
					queryIndex = hashIndex;
				}
			}
			else {
				// The query or fragment, whichever comes first, is cut off the base before the
				// paths are joined.
				hashIndex = Math.min(hashIndex, queryIndex);
				queryIndex = hashIndex;
			}
		
			baseUrl = baseUrl.substring( 0, queryIndex);
		}
		int colonIndex = baseUrl.indexOf( ':');
		if ( relativeUrl.startsWith( "/") ) { // absolute path url
			// The +3 skips past "://", so the first slash after that ends the host.
			int slashIndex = baseUrl.indexOf( '/', colonIndex+3 );
			return (slashIndex == -1 ? baseUrl : baseUrl.substring( 0, slashIndex ) ) + relativeUrl;
		}
		
		int i = baseUrl.lastIndexOf( '/');
		// Only a slash beyond the scheme separator marks a directory. Otherwise the base is just a
		// host and needs a slash added.
		if (i > (colonIndex + 2)) {
			return baseUrl.substring( 0, i+1 ) + relativeUrl;
		}
		return baseUrl + '/' + relativeUrl;
	}
}
