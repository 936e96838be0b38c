// Stand-in Jira host: Jira's own data (project DEMO, issue types, event types, one text custom
// field, issues and their remote links) behind the Jira managers the plug-in asks for.
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class StandInJira implements IssueManager, ProjectManager, IssueTypeManager, EventTypeManager,
        CustomFieldManager, RemoteIssueLinkService {

    public static final Long ISSUE_CREATED = 1L;
    public static final Long GENERIC_EVENT = 13L;

    private static final Project DEMO = new Project() {
        public Long getId() {
            return 10000L;
        }

        public String getName() {
            return "Demo";
        }
    };
    private static final Map<String, IssueConstant> ISSUE_TYPES = Map.of("1", () -> "Bug", "3", () -> "Task");
    private static final List<EventType> EVENT_TYPES = List.of(new EventType(ISSUE_CREATED, "Issue Created"),
            new EventType(2L, "Issue Updated"), new EventType(GENERIC_EVENT, "Generic Event"));
    private static final CustomField TEXT_FIELD = new CustomField() {
        public String getId() {
            return "customfield_10000";
        }

        public String getName() {
            return "Text Field";
        }
    };

    private final Map<String, IssueImpl> issues = new ConcurrentHashMap<>();
    private final Map<Long, List<RemoteIssueLink>> remoteLinks = new ConcurrentHashMap<>();
    private final EventPublisher eventPublisher;

    public StandInJira(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        addIssue("3", "First demo issue", "The first issue of the demo project.");
        addIssue("1", "Second demo issue", "The second issue of the demo project.");
    }

    private IssueImpl addIssue(String issueTypeId, String summary, String description) {
        long number = issues.size() + 1;
        IssueImpl issue = new IssueImpl(10000L + number, "DEMO-" + number, DEMO.getId(), issueTypeId, summary, description);
        issues.put(issue.getKey(), issue);
        return issue;
    }

    /**
     * Creates an issue in DEMO and fires Issue Created.
     */
    public synchronized IssueImpl createIssue(String issueTypeId, String summary, String description) {
        IssueImpl issue = addIssue(ISSUE_TYPES.containsKey(issueTypeId) ? issueTypeId : "3", summary, description);
        eventPublisher.publish(new IssueEvent(issue, ISSUE_CREATED));
        return issue;
    }

    public List<RemoteIssueLink> getRemoteLinks(Long issueId) {
        return remoteLinks.getOrDefault(issueId, List.of());
    }

    public IssueImpl getIssueObject(String key) {
        return key == null ? null : issues.get(key);
    }

    public Project getProjectObj(Long id) {
        return DEMO.getId().equals(id) ? DEMO : null;
    }

    public IssueConstant getIssueType(String id) {
        return ISSUE_TYPES.get(id);
    }

    public EventType getEventType(Long id) {
        return EVENT_TYPES.stream().filter(type -> type.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<EventType> getEventTypes() {
        return EVENT_TYPES;
    }

    public CustomField getCustomFieldObject(String id) {
        return TEXT_FIELD.getId().equals(id) ? TEXT_FIELD : null;
    }

    public List<CustomField> getCustomFieldObjects() {
        return List.of(TEXT_FIELD);
    }

    /**
     * Only a logged-in user may link issues; a link needs a title and an http(s) URL.
     */
    public CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink) {
        // Jira's own service also checks that the user may link issues in the project and that the
        // issue exists, but here any logged-in user passes and the issue id is not checked.
        ErrorCollection errors = new ErrorCollection();
        if (user == null) {
            errors.addErrorMessage("You do not have the permission to link issues.");
        }
        if (StringUtils.isBlank(remoteIssueLink.getTitle())) {
            errors.addError("title", "You must specify a title.");
        }
        if (!StringUtils.startsWithAny(remoteIssueLink.getUrl(), "http://", "https://")) {
            errors.addError("url", "You must specify a valid URL.");
        }
        return new CreateValidationResult(errors, remoteIssueLink);
    }

    public void create(ApplicationUser user, CreateValidationResult result) {
        if (!result.isValid()) {
            throw new IllegalStateException("You cannot create a remote issue link with an invalid validation result.");
        }
        RemoteIssueLink link = result.getRemoteIssueLink();
        remoteLinks.computeIfAbsent(link.getIssueId(), id -> new CopyOnWriteArrayList<>()).add(link);
    }
}
