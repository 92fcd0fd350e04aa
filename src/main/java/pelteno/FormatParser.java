package pelteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a partition format such as "{3:y}-{3:M}": literal text, and column tokens written
 * {column number:code[:size1[:size2]]} with column numbers counted from 1.
 */
public class FormatParser {
	static final Pattern TOKEN = Pattern.compile("\\{(\\d+):([yMdHqQrRis])(?::(\\d+))?(?::(\\d+))?\\}");

	List<FormatToken> tokens = new ArrayList<FormatToken>();

	public FormatParser(String format) {
		Matcher m = TOKEN.matcher(format);
		int last = 0;
		while (m.find()) {
			if (m.start() > last)
				tokens.add(new FormatToken(format.substring(last, m.start())));
			int[] sizes = { m.group(3) == null ? -1 : Integer.parseInt(m.group(3)), m.group(4) == null ? -1 : Integer.parseInt(m.group(4)) };
			tokens.add(new FormatToken(m.group(), Integer.parseInt(m.group(1)) - 1, m.group(2).charAt(0), sizes));
			last = m.end();
		}
		if (last < format.length())
			tokens.add(new FormatToken(format.substring(last)));
	}

	public List<FormatToken> getTokens() {
		return tokens;
	}

	/** Type of each column the format uses, by column index */
	public HashMap getColumnTypes() {
		HashMap types = new HashMap();
		for (FormatToken token : tokens)
			if (token.getColumnIndex() != -1)
				types.put(token.getColumnIndex(), token.getFormatType());
		return types;
	}

	/**
	 * Splits a formatted value into the values of the tokens. Years take 4 digits, the other date
	 * codes 2, integers and strings whatever lies between the literal parts.
	 * @throws PeltenoException when the value does not match the format
	 */
	public void parseValue(String formatted) {
		StringBuilder regex = new StringBuilder();
		for (FormatToken token : tokens) {
			if (token.getColumnIndex() == -1)
				regex.append(Pattern.quote(token.getText()));
			else if (token.getFormatChar() == 'y')
				regex.append("(\\d{4})");
			else if (token.getFormatType() == FormatType.TYPE_DATE)
				regex.append("(\\d{2})");
			else
				regex.append("(.*?)");
		}
		Matcher m = Pattern.compile(regex.toString()).matcher(formatted);
		if (!m.matches())
			throw new PeltenoException("Value " + formatted + " does not match the partition format");
		int group = 1;
		for (FormatToken token : tokens)
			if (token.getColumnIndex() != -1)
				token.value = m.group(group++);
	}
}
