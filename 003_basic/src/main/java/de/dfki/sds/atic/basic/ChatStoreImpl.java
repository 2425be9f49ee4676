/*
 * Persists chat conversations as plain files: each conversation is a folder under "chat" in the
 * storage folder, holding metadata.json with the title and one JSON file per message. Every
 * operation resolves that folder through getConvFolder, which rejects ids that leave the chat
 * directory. Loading reads the metadata and all message files and sorts the messages by time.
 * Listing loads each conversation and then drops its messages, keeping ids and titles.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.ChatStore;
import de.dfki.sds.atic.api.ConversationEntity;
import de.dfki.sds.atic.api.MessageEntity;
import de.dfki.sds.atic.jenatic.AticEntity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ChatStoreImpl implements ChatStore
{
	private Atic atic;
	private File chatFolder;

	public ChatStoreImpl(Atic atic)
	{
		this.atic = atic;
		this.chatFolder = new File(atic.getSettings().getStorageFolder(), "chat");
		chatFolder.mkdirs();
	}

	@Override
	public ConversationEntity createConversation(String id)
	{
		ConversationEntity conv = new ConversationEntity(id);

		File convFolder = getConvFolder(conv);
		convFolder.mkdirs();

		try
		{
			// Seeds the metadata with an empty title and attachments, because loadConversation
			// requires the "title" key.
			FileUtils.writeStringToFile(getMetadataFile(conv), "{ \"title\": \"\", \"attachments\": [] }", StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		return new ConversationEntity(id);
	}

	/**
	 * Both paths are normalized before comparing, so an id such as "../x" that resolves outside
	 * the chat folder, or one such as "." that resolves to the folder itself, is rejected.
	 */
	private File getConvFolder(ConversationEntity conv)
	{
		File convFolder = new File(chatFolder, conv.getConversationId());
		Path base = chatFolder.toPath().toAbsolutePath().normalize();
		Path target = convFolder.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base))
			throw new IllegalArgumentException("invalid conversation id");
		return convFolder;
	}

	private File getMetadataFile(ConversationEntity conv)
	{
		return new File(getConvFolder(conv), "metadata.json");
	}

	@Override
	public void renameConversation(ConversationEntity conversation, String title)
	{
		File convFolder = getConvFolder(conversation);

		if (!convFolder.exists())
			throw new RuntimeException("conversation does not exist");

		try
		{
			File f = getMetadataFile(conversation);
			// Read-modify-write keeps the other metadata keys, such as attachments, intact.
			JSONObject metadata = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
			metadata.put("title", title);
			FileUtils.writeStringToFile(f, metadata.toString(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void deleteConversation(ConversationEntity conversation)
	{
		File f = getConvFolder(conversation);
		// Deletes the folder recursively and ignores failures, so a missing conversation raises no
		// error.
		FileUtils.deleteQuietly(f);
	}

	@Override
	public List<ConversationEntity> listConversations()
	{
		List<ConversationEntity> l = new ArrayList<>();
		for (File folder : chatFolder.listFiles())
		{
			// Only directories count as conversations; stray files in the chat folder are skipped.
			if (folder.isDirectory())
			{
				ConversationEntity conv = loadConversation(new ConversationEntity(folder.getName()));
				l.add(conv);
			}
		}

		//clear all messages
		for (ConversationEntity e : l)
			e.getMessages().clear();

		return l;
	}

	@Override
	public ConversationEntity loadConversation(ConversationEntity conversation)
	{
		File convFolder = getConvFolder(conversation);

		if (!convFolder.exists())
			throw new RuntimeException("conversation does not exist");

		ConversationEntity conv = new ConversationEntity(convFolder.getName());
		File f = getMetadataFile(conv);
		try
		{
			JSONObject metadata = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
			conv.setTitle(metadata.getString("title"));
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}

		// Every file except metadata.json is parsed as a message and must carry agent, content and
		// dateTime, or the JSON accessors throw.
		for (File msgFile : convFolder.listFiles())
		{
			if (msgFile.getName().equals("metadata.json"))
				continue;

			try
			{
				JSONObject metadata = new JSONObject(FileUtils.readFileToString(msgFile, StandardCharsets.UTF_8));
				MessageEntity msg = new MessageEntity(MessageEntity.Agent.valueOf(metadata.getString("agent")),
						metadata.getString("content"),
						LocalDateTime.parse(metadata.getString("dateTime")));

				conv.getMessages().add(msg);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(ex);
			}
		}

		// The directory listing order is not fixed, so messages are sorted ascending by their
		// parsed timestamp.
		conv.getMessages().sort((a, b) -> a.getDateTime().compareTo(b.getDateTime()));

		return conv;
	}

	@Override
	public ConversationEntity addMessage(MessageEntity message, ConversationEntity conversation)
	{
		File convFolder = getConvFolder(conversation);

		if (!convFolder.exists())
			throw new RuntimeException("conversation does not exist");

		JSONObject msgObj = new JSONObject();
		msgObj.put("agent", message.getAgent().toString());
		msgObj.put("content", message.getContent());
		msgObj.put("dateTime", message.getDateTime());

		// The file name combines the timestamp and agent; a second message from the same agent
		// with the same timestamp overwrites the first.
		File msgFile = new File(convFolder, message.getDateTime() + "-" + message.getAgent().toString() + ".txt");
		try
		{
			FileUtils.writeStringToFile(msgFile, msgObj.toString(2), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}

		// Returns a freshly reloaded conversation, so the caller sees every stored message,
		// including the new one.
		return loadConversation(conversation);
	}

	@Override
	public ConversationEntity attachEntity(AticEntity entity, ConversationEntity conversation)
	{
		throw new UnsupportedOperationException("attachEntity is not implemented");
	}

	@Override
	public ConversationEntity detachEntity(AticEntity entity, ConversationEntity conversation)
	{
		throw new UnsupportedOperationException("detachEntity is not implemented");
	}

}
