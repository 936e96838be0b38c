// Stand-in for the Atlassian SAL API Request: only its method types.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType {
        GET, POST, PUT, DELETE
    }
}
