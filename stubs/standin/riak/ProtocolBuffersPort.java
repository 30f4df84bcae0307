/*
 * Part of the Riak stand-in (see RiakStandIn): the protocol-buffers port. Each message is a
 * 4-byte length, a 1-byte code and the encoded message, using the message classes that ship inside
 * the riak-client jar. Known: ping, get, put, delete and the equality query on a _bin index.
 */
package standin.riak;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shaded.com.bash.riak.protobuf.RiakKvPB;
import shaded.com.bash.riak.protobuf.RiakPB;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.MessageLite;

class ProtocolBuffersPort {

    private static final int ERROR_RESP = 0;
    private static final int PING_REQ = 1;
    private static final int PING_RESP = 2;
    private static final int GET_REQ = 9;
    private static final int GET_RESP = 10;
    private static final int PUT_REQ = 11;
    private static final int PUT_RESP = 12;
    private static final int DEL_REQ = 13;
    private static final int DEL_RESP = 14;
    private static final int INDEX_REQ = 25;
    private static final int INDEX_RESP = 26;

    private final RiakStandIn store;
    private final ExecutorService connections = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "riak-stand-in-pb");
        thread.setDaemon(true);
        return thread;
    });

    ProtocolBuffersPort(final RiakStandIn store) {
        this.store = store;
    }

    void start(final String host, final int port) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        connections.execute(() -> {
            while (true) {
                try {
                    final Socket socket = serverSocket.accept();
                    connections.execute(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(final Socket socket) {
        try (Socket s = socket) {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                final int length = in.readInt();
                final int code = in.read();
                final byte[] message = new byte[length - 1];
                in.readFully(message);
                try {
                    answer(code, message, out);
                } catch (Exception e) {
                    send(out, ERROR_RESP, RiakPB.RpbErrorResp.newBuilder()
                            .setErrmsg(ByteString.copyFromUtf8(String.valueOf(e))).setErrcode(1).build());
                }
                out.flush();
            }
        } catch (EOFException closed) {
            // the client closed the connection
        } catch (IOException e) {
            // the connection broke; the client opens a new one
        }
    }

    private void answer(final int code, final byte[] message, final DataOutputStream out) throws Exception {
        switch (code) {
            case PING_REQ:
                send(out, PING_RESP, null);
                break;
            case GET_REQ: {
                final RiakKvPB.RpbGetReq request = RiakKvPB.RpbGetReq.parseFrom(message);
                // Quorum and other read options in the request, such as r and pr, are not read
                // here, while Riak applies them to the fetch.
                final RiakStandIn.Entry entry = store.get(request.getBucket().toStringUtf8(), request.getKey().toStringUtf8());
                final RiakKvPB.RpbGetResp.Builder response = RiakKvPB.RpbGetResp.newBuilder();
                if (entry != null) {
                    response.setVclock(ByteString.copyFromUtf8(entry.vclock));
                    for (RiakStandIn.Content eachSibling : entry.siblings) {
                        response.addContent(toPb(eachSibling));
                    }
                }
                send(out, GET_RESP, response.build());
                break;
            }
            case PUT_REQ: {
                final RiakKvPB.RpbPutReq request = RiakKvPB.RpbPutReq.parseFrom(message);
                final RiakStandIn.Entry entry = store.put(request.getBucket().toStringUtf8(), request.getKey().toStringUtf8(),
                        request.hasVclock() ? request.getVclock().toStringUtf8() : null, fromPb(request.getContent()));
                final RiakKvPB.RpbPutResp.Builder response = RiakKvPB.RpbPutResp.newBuilder();
                // Only return_body is honoured here; a request asking for return_head gets an
                // empty response, where Riak would send the metadata without the values.
                if (request.getReturnBody()) {
                    response.setVclock(ByteString.copyFromUtf8(entry.vclock));
                    for (RiakStandIn.Content eachSibling : entry.siblings) {
                        response.addContent(toPb(eachSibling));
                    }
                }
                send(out, PUT_RESP, response.build());
                break;
            }
            case DEL_REQ: {
                final RiakKvPB.RpbDelReq request = RiakKvPB.RpbDelReq.parseFrom(message);
                // The vector clock and quorum options a delete request may carry are ignored here,
                // whereas Riak takes them into account.
                store.delete(request.getBucket().toStringUtf8(), request.getKey().toStringUtf8());
                send(out, DEL_RESP, null);
                break;
            }
            case INDEX_REQ: {
                final RiakKvPB.RpbIndexReq request = RiakKvPB.RpbIndexReq.parseFrom(message);
                // Range queries on an index are answered with an error response here, unlike Riak,
                // which answers range queries as well as equality queries.
                if (request.getQtype() != RiakKvPB.RpbIndexReq.IndexQueryType.eq) {
                    throw new IllegalArgumentException("only equality index queries are known");
                }
                final RiakKvPB.RpbIndexResp.Builder response = RiakKvPB.RpbIndexResp.newBuilder();
                for (String eachKey : store.index(request.getBucket().toStringUtf8(), request.getIndex().toStringUtf8(),
                        request.getKey().toStringUtf8())) {
                    response.addKeys(ByteString.copyFromUtf8(eachKey));
                }
                send(out, INDEX_RESP, response.build());
                break;
            }
            default:
                throw new IllegalArgumentException("unknown message code " + code);
        }
    }

    private static void send(final DataOutputStream out, final int code, final MessageLite message) throws IOException {
        final byte[] bytes = (message == null) ? new byte[0] : message.toByteArray();
        out.writeInt(bytes.length + 1);
        out.write(code);
        out.write(bytes);
    }

    private static RiakStandIn.Content fromPb(final RiakKvPB.RpbContent pb) {
        final RiakStandIn.Content content = new RiakStandIn.Content();
        content.value = pb.getValue().toByteArray();
        content.contentType = pb.hasContentType() ? pb.getContentType().toStringUtf8() : null;
        content.charset = pb.hasCharset() ? pb.getCharset().toStringUtf8() : null;
        for (RiakKvPB.RpbLink eachLink : pb.getLinksList()) {
            content.links.add(new String[]{eachLink.getBucket().toStringUtf8(), eachLink.getKey().toStringUtf8(),
                    eachLink.getTag().toStringUtf8()});
        }
        for (RiakPB.RpbPair eachIndex : pb.getIndexesList()) {
            content.indexes.add(new String[]{eachIndex.getKey().toStringUtf8(), eachIndex.getValue().toStringUtf8()});
        }
        return content;
    }

    private static RiakKvPB.RpbContent toPb(final RiakStandIn.Content content) {
        final RiakKvPB.RpbContent.Builder pb = RiakKvPB.RpbContent.newBuilder()
                .setValue(ByteString.copyFrom(content.value))
                .setVtag(ByteString.copyFromUtf8(content.vtag))
                .setLastMod((int) (content.lastModifiedMillis / 1000))
                .setLastModUsecs((int) (content.lastModifiedMillis % 1000) * 1000);
        if (content.contentType != null) {
            pb.setContentType(ByteString.copyFromUtf8(content.contentType));
        }
        if (content.charset != null) {
            pb.setCharset(ByteString.copyFromUtf8(content.charset));
        }
        for (String[] eachLink : content.links) {
            pb.addLinks(RiakKvPB.RpbLink.newBuilder().setBucket(ByteString.copyFromUtf8(eachLink[0]))
                    .setKey(ByteString.copyFromUtf8(eachLink[1])).setTag(ByteString.copyFromUtf8(eachLink[2])));
        }
        for (String[] eachIndex : content.indexes) {
            pb.addIndexes(RiakPB.RpbPair.newBuilder().setKey(ByteString.copyFromUtf8(eachIndex[0]))
                    .setValue(ByteString.copyFromUtf8(eachIndex[1])));
        }
        return pb.build();
    }
}
