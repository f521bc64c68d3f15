/*
 * Drives a cost-accounting home page that holds an accounting organization ("org") and cost
 * account ("costaccount") and keeps the embedded cards in step with them. Registered listeners
 * limit both lookups, and new data fills the organization from the request when the user may use
 * it. A change to either field, or a switch to one of two tabs, sends a "trigger" call to the card
 * grid so the cards reload. The cards read "org" and "costaccount" from this form's model through
 * their parent view, so these two fields are the state that both sides share.
 */
package kd.macc.eca.formplugin.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AppHomePlugin extends AbstractFormPlugin implements TabSelectListener, TreeMenuClickListener {
	@Override
	public void initialize() {
		super.initialize();
		// Listens to this form's own sub-tab and to the parent view's "tabap" tab, so tabSelected
		// runs for both; each control is null-checked because the form may lack it.
		Tab apptabs = this.getView().getControl("_submaintab_");
		if (apptabs != null)
			apptabs.addTabSelectListener(this);
		// The parent view is null when the form is opened on its own, and then only the own tab is
		// watched.
		IFormView view = this.getView().getParentView();
		if(null != view) {
			Tab tab = view.getControl("tabap");
			if(null != tab) {
				tab.addTabSelectListener(this);
			}
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgEdit = this.getView().getControl("org");
		// The permitted organization list is worked out each time the lookup opens and added as an
		// "id in" filter to the list's existing filter list.
		orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = ( ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			final List<Long> orgList = this.getCurrAccountOrg();
			qList.add(new QFilter("id", "in", orgList));
		});
		
		BasedataEdit costaccount = this.getControl("costaccount");
		// Selecting a cost account needs an organization first: with none, a tip is shown and the
		// lookup is cancelled; otherwise the list is narrowed to enabled accounts of that
		// organization plus the StartCostHelper filter for its id and the current app.
		costaccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (CadEmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("先确认核算组织后再选择成本账簿。", "AppHomePlugin_0", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			} else {
				qList.add(new QFilter("enable", "=", Boolean.TRUE));
				qList.add(new QFilter("calorg", "=", org.getPkValue()));
				qList.add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), this.getView().getFormShowParameter().getAppId()));
			}
		});
		// 设置树形菜单点击事件
		TreeMenu tree =  this.getView().getControl("navigationbar");
		tree.addTreeMenuClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only an empty organization is filled, and only with the request's organization when that
		// id is in the permitted list for view type "10"; otherwise the field stays empty.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (CadEmptyUtils.isEmpty(org)) {
			List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
			Long orgId = RequestContext.get().getOrgId();
			if (!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType) && hasPermOrgIdsByOrgViewType.contains(orgId)) {
				this.getModel().setValue("org", orgId);
			}
		}

		// setCostaccount runs after the organization is settled so the cost account is derived
		// from it, and refreshView then makes the cards reload with both values.
		this.setCostaccount();
		this.refreshView();
	}

	/**
	 * 存在账簿或组织的权限
	 */
	private List<Long> getCurrAccountOrg() {
		// Takes the user's permitted organizations and keeps those with duty "10"; only when both
		// lists are empty does it fall back to every organization of that duty.
		List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
		List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
		if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
			// 查所有职能类型为"10"的组织
			orgIds = OrgUnitServiceHelper.getAllOrg("10");
		}
		return orgIds;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// An organization change first resets the cost account and then refreshes; a cost account
		// change only refreshes; any other field is ignored.
		switch (name) {
		case "org":
			// 组织发生变更，成本账簿为空，并重新设置成本账簿
			this.setCostaccount();
			this.refreshView();
			break;
		case "costaccount":
			this.refreshView();
			break;
		}
	}

	private void setCostaccount() {
		// An empty organization clears the cost account; otherwise the account StartCostHelper
		// returns for the organization id and app id is set and pushed to the client.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(org)) {
			this.getModel().setValue("costaccount", null);
		} else {
			Long orgId = org.getLong("id");
			this.getModel().setValue("costaccount", StartCostHelper.getCostAccountByAccoutOrg(orgId, this.getView().getFormShowParameter().getAppId()));
			this.getView().updateView("costaccount");
		}

	}

	public void treeMenuClick(TreeNodeEvent evt) {
	}

	@Override
	public void treeMenuDoubleClick(TreeNodeEvent evt) {

	}

	/**
	 * 当页签切换时，重新加载数据
	 */
	@Override
	public void tabSelected(TabSelectEvent event) {
		// Only these two tab keys cause a reload; selecting any other tab does nothing.
		if(event.getTabKey().equals("appmiantab") 
				|| event.getTabKey().equals("tabpageap")) {
			this.refreshView();
		}
	}
	
	private void refreshView() {
		// Calls the client-side "trigger" method of "gridcontainerap" with an empty map.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String,Object> dataMap=new HashMap<String, Object>(16);
		// 组织或成本账簿发生修改，触发所有二维卡片重新获取数据
		proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
	}
}
