/*
 * Converts a properties file of user records into three text files in the working directory:
 * ssodevhack.properties with each user id and its Base64 URL-safe encoded record, an
 * htpasswd-style list of id:hash lines, and an htgroup-style list of role:users lines. main reads
 * the required -i/--in option and hands that file to execute. execute loads the properties and
 * fills three line lists plus a role-to-users map. It then sorts each list, and output prepends a
 * header to each list and writes it out.
 */
package com.ralvevan.sso.apachedevhack;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ConvertSsoProperties {

    private File inFile;
    
    /**
     * These lists are instance state that execute fills and output changes in place, so a second
     * execute call would append to lines already there.
     */
    private List<String> ssodevhack = new ArrayList<String>();

    private List<String> htpasswd = new ArrayList<String>();

    private List<String> htgroup = new ArrayList<String>();
    
    public ConvertSsoProperties(File inFile) {
	this.inFile = inFile;
    }

    @SuppressWarnings("static-access")
    public static void main(String[] args) {
	Options options = new Options();

	OptionBuilder.withArgName("in file");
	OptionBuilder.withType(File.class);
	OptionBuilder.withLongOpt("in");
	OptionBuilder.hasArg(true);
	OptionBuilder.withDescription("SSO Dev Hack Properties File (sso.properties)");
	OptionBuilder.isRequired();
	options.addOption(OptionBuilder.create('i'));

	CommandLineParser parser = new PosixParser();

	try {
	    
	    CommandLine commandline = parser.parse(options, args);
	    // getParsedOptionValue returns a File because the option was built with
	    // withType(File.class).
	    File inFile = (File) commandline.getParsedOptionValue("in");
	    
	    ConvertSsoProperties command = new ConvertSsoProperties(inFile);
	    command.execute();
	    System.exit(0);

	} catch (ParseException e) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp(ConvertSsoProperties.class.getSimpleName(), options, true);
	    System.out.println("\n");
	    System.out.println(e.getMessage());
	    System.exit(1);
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    /**
     * Creates the role's list on first use. Duplicates are not filtered, so a role listed twice in
     * one record puts that user in the group twice.
     */
    private void addUserToGroup(String groupId, String userId, Map<String,List<String>> table) {
	List<String> users = table.get(groupId);
	
	if (users == null) {
	    users = new ArrayList<String>();
	    table.put(groupId, users);
	}
	
	users.add(userId);
    }

    private void execute() throws IOException {
	
	FileReader fileReader = new FileReader(inFile);
	Properties properties = new Properties();
	properties.load(fileReader);
	
	fileReader.close();
	
	Map<String, List<String>> table = new HashMap<String, List<String>>();
	
	for (Object key : properties.keySet()) {
	    String sk = String.valueOf(key);

	    // A matching key's value is a user id, which is looked up again as a key to get the
	    // record. For example, SSO_USR_1=jdoe and jdoe=X*AUTHS=admin&dev makes jdoe a member of
	    // admin and dev.
	    if (sk.startsWith("SSO_USR_")) {
		String userId = properties.getProperty(sk);
		
		String userRecord = properties.getProperty(userId);
		if (userRecord == null) {
		    // A user with no record gets only this comment line: no password line and no group
		    // membership.
		    ssodevhack.add(String.format("# Ignoring %s, there is no user record with it", userId));
		} else {
		    
		    ssodevhack.add(String.format("# %-20s %s", userId, userRecord));
		    // getBytes uses the platform default charset, so the encoded value depends on it.
		    ssodevhack.add(String.format("%-20s %s", userId, Base64.encodeBase64URLSafeString(userRecord.getBytes())));
		    // every user gets the same fixed password hash
		    htpasswd.add(String.format("%s:$apr1$Fi0DLiy.$/nRMiBypcROwOQz1w3lMJ.", userId));
		    
		    List<String> roles = getRoles(userRecord);
		    
		    for (String role : roles) {
			addUserToGroup(role, userId, table);
		    }
		}
	    }
	}
	
	for (Entry<String, List<String>> entry : table.entrySet()) {
	    // Produces lines such as admin:jdoe,asmith, with users in the order they were added.
	    htgroup.add(String.format("%s:%s", entry.getKey(), StringUtils.join(entry.getValue(), ',')));
	}
	
	// Sorting makes the output order independent of hash order. For ids starting with letters or
	// digits, it also moves every "#" line ahead of the entries.
	Collections.sort(ssodevhack);
	Collections.sort(htpasswd);
	Collections.sort(htgroup);
	
	output("ssodevhack.properties", ssodevhack);
	output(".htpasswd", htpasswd);
	output(".htgroup", htgroup);
    }

    private void output(String fileName, List<String> lines) throws IOException {
	FileWriter fileWriter = new FileWriter(fileName);
	
	// The header is inserted after sorting, so it always stays at the top.
	lines.add(0, "# File Generated by ConvertSsoProperties @ " + new Date());
	lines.add(1, "# see Sam Porter (sam.porter@tools.example) with any issues");
	lines.add(2, "#");
	
	// Lines use the platform line separator, and the file is created relative to the current
	// working directory.
	IOUtils.writeLines(lines, System.getProperty("line.separator"), fileWriter);
	
	fileWriter.close();
    }

    // Reads the roles from the "AUTHS=" field of a '*'-separated user record;
    // roles are '&'-separated, anything after a backslash is dropped; an empty field gives no roles.
    private List<String> getRoles(String userRecord) {
	List<String> roles = new ArrayList<String>();

	String[] nvs = userRecord.split("\\*");

	for (String nv : nvs) {
	    if (nv.startsWith("AUTHS=") && nv.split("=").length > 1) {
		// Only the text between the first and second '=' is used, so any later '=' cuts off the
		// rest of the roles.
		String[] nvrs = nv.split("=")[1].split("&");

		for (String nvr : nvrs) {
		    if (nvr.contains("\\")) {
			roles.add(nvr.split("\\\\")[0]);
		    } else {
			roles.add(nvr);
		    }
		}
	    }
	}

	return roles;
    }
}
